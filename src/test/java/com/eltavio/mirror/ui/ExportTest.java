/*
 * Before each test, grants storage writing, sets up external storage through FragmentIntroTest,
 * removes the Pictures/lab tree, and starts the app on a 64x48 picture (the left 20 columns red,
 * the rest yellow) with the Mirror group's first effect applied. The tests then trigger save,
 * share, wallpaper and settings through the activity or its popup menu, and wait with waitFor,
 * which advances the main looper in 50 ms steps and gives up after 60 s. The checks decode the
 * files written to disk, read the started intents, look through the preference screen, and compare
 * Settings values.
 */
package com.eltavio.mirror.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.widget.SeekBar;

import com.bravotec.paplib.Constants;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.ui.AppDriver;
import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Save, share and the settings, from the main screen with a mirrored picture. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set anew in start() before every test.
     */
    private AppDriver app;
    private MirrorActivity activity;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentIntroTest.externalStorageAsOnADevice();
        // Clears files left by earlier tests, so that the first file listed in the result
        // directory is the one just saved.
        deleteTree(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "lab"));
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 20; x++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        app = new AppDriver(picture, folder.getRoot());
        activity = app.activity;
        // The Mirror group's first effect, applied before any test runs.
        app.apply(app.group("Mirror")[0]);
    }

    private static Bitmap decode(File file) throws Exception {
        // Reads the whole file; BitmapFactory gives null for bytes it cannot decode, which the
        // tests assert against.
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Children are deleted before their parent, because File.delete fails on a directory that is
     * not empty. listFiles gives null for a plain file or a missing path, so both end in a single
     * delete.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Polls the condition; between checks it advances main looper time and sleeps in real time, so
     * work on other threads and the posts it makes back both get to run. A timeout fails with the
     * name of what was awaited.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void saveWritesThePictureAtTheChosenSize() throws Exception {
        File dir = Model.getResultDir(activity);
        activity.checkPermissionsAndSaveResult();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "save dialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the smallest size offered: 1 megapixel
        SeekBar sizes = dialog.findViewById(R.id.resolution_seekbar);
        // Progress 0 is the lowest position of the size seek bar.
        sizes.setProgress(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits both for a file to appear and for computing to end; the extra real and looper time
        // afterward lets the written file settle before it is decoded.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length > 0 && activity.notComputing(), "saved file");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        File saved = dir.listFiles()[0];
        Bitmap picture = decode(saved);
        assertNotNull(saved + " is a picture", picture);
        int pixels = picture.getWidth() * picture.getHeight();
        // Between 900,000 and 1,100,000 pixels, at the source's 64:48 = 4:3 shape within 0.02.
        assertTrue("about 1 megapixel: " + picture.getWidth() + "x" + picture.getHeight(), pixels > 900000 && pixels < 1100000);
        assertEquals(4f / 3, (float) picture.getWidth() / picture.getHeight(), 0.02f);
        // the effect as shown, not the source (yellow on the right)
        Bitmap shown = activity.getModel().resultBitmap;
        // Columns 1, 16 and 31 of 32 probe near the left edge, the middle and near the right edge;
        // each must match the shown result within 40 per channel.
        for (int x : new int[]{1, 16, 31}) {
            int at = picture.getPixel(picture.getWidth() * x / 32, picture.getHeight() / 2);
            int expected = shown.getPixel(shown.getWidth() * x / 32, shown.getHeight() / 2);
            assertTrue(Integer.toHexString(at) + " shown as " + Integer.toHexString(expected),
                    Math.abs(Color.red(at) - Color.red(expected)) < 40 && Math.abs(Color.green(at) - Color.green(expected)) < 40
                            && Math.abs(Color.blue(at) - Color.blue(expected)) < 40);
        }
        int right = picture.getPixel(picture.getWidth() * 31 / 32, picture.getHeight() / 2);
        // Red above 200 with green below 60 is the mirrored red, not the source's yellow, whose
        // green is full.
        assertTrue("mirrored, not the source: " + Integer.toHexString(right), Color.red(right) > 200 && Color.green(right) < 60);
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        activity.checkPermissionsAndShareResult();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, "share");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is given out as a content URI of the app's provider, pointing into
        // Pictures/lab/share.
        assertEquals("content://com.eltavio.mirror.provider/external/Pictures/lab/share/share.jpg", stream.toString());
        assertNotNull(decode(new File(Model.getShareDir(activity), "share.jpg")));
    }

    @Test
    public void theWallpaperGoesToTheSetAsChooser() throws Exception {
        activity.showMenu(activity.findViewById(R.id.container));
        // Item id 2 of the popup menu starts the wallpaper path.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, "wallpaper");

        // The started activity is a chooser, and the set-as intent is carried in its EXTRA_INTENT.
        Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://com.eltavio.mirror.provider/external/Pictures/lab/wallpaper/wallpaper.jpg", attach.getData().toString());
        assertNotNull(decode(new File(Model.getWallpaperDir(activity), "wallpaper.jpg")));
    }

    @Test
    public void aSettingChangedOnTheSettingsScreenReachesTheModel() throws Exception {
        activity.showMenu(activity.findViewById(R.id.container));
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Item id 1 must be the settings entry, checked by its title.
        assertEquals(activity.getString(R.string.menu_settings), menu.findItem(1).getTitle().toString());
        menu.performIdentifierAction(1, 0);
        // Idling lets the fragment transaction commit, so the container holds the settings
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(settings instanceof FragmentSettings);
        // every preference the code reads is there
        for (String key : new String[]{"max_output_resolution", "source_resolution", "output_save_resolution", "quick_save",
                "file_format", "show_aoe_ui", "show_bookmark_ui", "use_beta_filters", "background_image_server"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // FREE: quick save and the file format are locked
        assertTrue(!settings.findPreference("quick_save").isEnabled() && !settings.findPreference("file_format").isEnabled());

        ((ListPreference) settings.findPreference("max_output_resolution")).setValue("1000000");
        assertEquals(1000000, activity.getSettings().maxOutputPixelCount);
    }

    @Test
    public void foldersAndTheFreeLimit() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertEquals(new File(pictures, "lab"), Model.getResultDir(activity));
        assertEquals(new File(pictures, "lab/share"), Model.getShareDir(activity));
        assertEquals(new File(pictures, "lab/wallpaper"), Model.getWallpaperDir(activity));

        Settings settings = activity.getSettings();
        assertEquals(Settings.FREE, settings.appMode);
        // In FREE mode the actual maximum resolution is the free limit.
        assertEquals(Constants.MAX_FREE_RESOLUTION, settings.getActualMaxResolution());
    }
}
