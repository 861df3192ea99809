/*
 * Robolectric tests that build MirrorActivity in prepared surroundings and check where its intro
 * leads. Each test supplies one source: a camera that answers the capture intent by writing a blue
 * JPEG to the Uri the app chose, a gallery whose newest picture is a green PNG, or a local
 * BackgroundServer serving a two-colour PNG. Work the app finishes later is awaited with waitFor,
 * which advances the main looper while it polls the model or the view.
 */
package com.eltavio.mirror.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.widget.ImageView;

import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.BackgroundServer;

/** The intro's sources (camera, recent picture) open the main screen; its background comes from the server. */
@RunWith(RobolectricTestRunner.class)
public class FragmentIntroTest {

    /**
     * Fresh for each test and deleted afterwards; it holds the recent picture and the server's
     * pictures folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs before every test, so each activity is built with a fixed ANDROID_ID and its
     * permissions already granted.
     */
    @Before
    public void device() {
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * A 40×30 picture of one colour, which lets a test recognise it by colour after the app has
     * decoded it.
     */
    private static Bitmap picture(int color) {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /**
     * Polls until the condition holds, or fails with "no " + what after 30 s of wall-clock time,
     * so waitFor(..., "result") fails as "no result". Each round runs 50 ms of main-looper tasks,
     * then sleeps 20 ms so other threads can progress.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * When this returns, the button's delayed action has run, because 400 ms of looper time covers
     * its delay.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // the intro's buttons act 300 ms after the click
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * On a device the public Pictures folder lies under the external storage that the FileProvider
     * serves; Robolectric puts them apart. One folder for every test, as FileProvider keeps the
     * roots it read first.
     */
    static void externalStorageAsOnADevice() {
        java.nio.file.Path storage = new File(System.getProperty("java.io.tmpdir"), "mirror-test-storage").toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Storage and public directory are one folder, so this makes storage/Pictures; mkdirs
        // returns false if it exists.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    @Test
    public void aCameraShotReachesTheModel() throws Exception {
        // The storage layout and the camera feature are both set before the activity is built.
        externalStorageAsOnADevice();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        click(activity, R.id.big_camera_button);

        // The camera button must have started an activity for a result: an image capture whose
        // output Uri the app's provider serves.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.eltavio.mirror.provider", output.getAuthority());
        // the camera writes its shot where it was asked to (the provider's "external" root)
        File shotFile = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        assertTrue(shotFile.isFile());
        try (OutputStream out = new FileOutputStream(shotFile)) {
            picture(Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Returns RESULT_OK with no data intent, so the app has to find the shot through the Uri
        // it handed out.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        waitFor(() -> activity.getModel().resultBitmap != null, "result");

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentMirror);
        assertTrue(activity.getModel().getSourcePath().getPath().endsWith(".jpg"));
        Bitmap source = activity.getModel().resultBitmap;
        // JPEG is lossy, so the centre pixel is checked against thresholds (blue above 200, red
        // below 60) rather than compared with Color.BLUE exactly.
        int shot = source.getPixel(source.getWidth() / 2, source.getHeight() / 2);
        assertTrue("the shot's blue", Color.blue(shot) > 200 && Color.red(shot) < 60);
    }

    @Test
    public void theRecentPictureReachesTheModel() throws Exception {
        File file = folder.newFile("recent.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the device's gallery: its newest picture is the file
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // Every query, whatever its Uri, selection or order, answers one row holding the
            // file's path; MatrixCursor.addRow throws when the row's length differs from the
            // column count, so the app's query must ask for exactly one column.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{file.getPath()});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        click(activity, R.id.big_recent_button);
        waitFor(() -> activity.getModel().resultBitmap != null, "result");

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentMirror);
        assertEquals(Uri.fromFile(file), activity.getModel().getSourcePath());
    }

    @Test
    public void theBackgroundComesFromTheServer() throws Exception {
        File pictures = folder.newFolder("pictures");
        // A 40×60 PNG, cyan for x 0 to 19 and magenta for x 20 to 39; being lossless, it keeps
        // exact colours.
        Bitmap stripes = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        stripes.eraseColor(Color.CYAN);
        for (int y = 0; y < 60; y++) {
            for (int x = 20; x < 40; x++) {
                stripes.setPixel(x, y, Color.MAGENTA);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "stripes.png"))) {
            stripes.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // no picture kept from an earlier fetch
        new File(Environment.getExternalStorageDirectory(), "8bit_background.png").delete();
        BackgroundServer server = new BackgroundServer(pictures, 0);
        try {
            // Committed before the activity is built, so the server's URL is already stored when
            // the activity starts.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("background_image_server", server.getBackgroundUrl()).commit();
            MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
            ImageView background = activity.findViewById(R.id.background);
            // Only a 40×60 bitmap, the server picture's size, ends the wait; a drawable of any
            // other kind or size does not.
            waitFor(() -> {
                Drawable d = background.getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 40
                        && ((BitmapDrawable) d).getBitmap().getHeight() == 60;
            }, "background from the server");

            Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
            // (10, 30) lies in the cyan half and (30, 30) in the magenta half, so a picture
            // flipped left to right would fail.
            assertEquals(Color.CYAN, shown.getPixel(10, 30));
            assertEquals(Color.MAGENTA, shown.getPixel(30, 30));
        } finally {
            server.stop();
        }
    }
}
