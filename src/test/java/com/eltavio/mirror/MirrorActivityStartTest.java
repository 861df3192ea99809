/*
 * Starts MirrorActivity under Robolectric the way the system would and checks which fragment fills
 * the container. With no intent data the intro must appear. With an ACTION_VIEW intent for a PNG
 * in a temporary folder, the main screen must appear, the model must hold the intent's Uri, and
 * the picture view must show the file's pixels. The picture test polls the main looper because it
 * does not assume the bitmap is present when setup returns.
 */
package com.eltavio.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings.Secure;

import com.bravotec.gui.PictureView;
import com.eltavio.mirror.ui.FragmentIntro;
import com.eltavio.mirror.ui.FragmentMirror;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The app starts as the system starts it: on the intro, or on the main screen with a picture. */
@RunWith(RobolectricTestRunner.class)
public class MirrorActivityStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void deviceId() {
        // Gives Secure.ANDROID_ID the same fixed value before every activity start, so any app
        // code that reads it sees one known string in each run.
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
    }

    @Test
    public void withoutAPictureShowsTheIntro() {
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        // Runs the tasks pending on the main looper, so fragment transactions posted during setup
        // are done before the container is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentIntro);
    }

    @Test
    public void withAPictureShowsItOnTheMainScreen() throws Exception {
        // The 64x48 picture is solid red, so any pixel read back later must be exactly Color.RED.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the decoded pixels equal the
            // ones written.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        MirrorActivity activity = Robolectric.buildActivity(MirrorActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        PictureView pictureView = activity.findViewById(R.id.img_view);
        // Polls for up to 30 seconds, idling the looper and sleeping 20 ms between checks. If no
        // bitmap arrives, the loop still ends and the assertNotNull below fails with its message,
        // so the test does not hang.
        long end = System.currentTimeMillis() + 30000;
        while (pictureView.getBitmap() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentMirror);
        assertEquals(uri, activity.getModel().getSourcePath());
        assertNotNull("the picture is shown", pictureView.getBitmap());
        // (32, 24) is the centre of the 64x48 source. Red there shows that the decoded file is
        // displayed, not an empty bitmap.
        assertEquals(Color.RED, pictureView.getBitmap().getPixel(32, 24));
    }
}
