/*
 * Robolectric test that opens the Generate group from its toolbar button and applies each of its
 * types. The maximum output resolution preference is first lowered, and the source picture is
 * split into an orange-red left half and a blue right half. The first-run tip is awaited by
 * polling the view tree while idling the main looper, with findButton and findText walking the
 * views depth first. Each result must show more than one colour and must not simply repeat the
 * source. Two named types then get checks of their own: a gradient's brightness profile and a
 * checkerboard's run lengths from runs.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The Generate group through the app: each type makes its own picture, on Mesa for the GL ones. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class GenerateGroupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyTypeGeneratesItsPicture() throws Exception {
        // Small results keep the test quick: the user's output resolution setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("max_output_resolution", "40000").commit();
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 60, 30));
        for (int y = 0; y < 48; y++) {
            // Columns 32 to 63 become blue, so the 64x48 picture's left and right halves differ.
            for (int x = 32; x < 64; x++) {
                picture.setPixel(x, y, Color.rgb(30, 60, 200));
            }
        }
        AppDriver app = new AppDriver(picture, folder.getRoot());

        // Opening the group the first time shows its first-run tip.
        findButton(app.activity.getWindow().getDecorView(), "GENERATE").performClick();
        // Runs the work the click posted to the main thread before the tip is polled for.
        ShadowLooper.idleMainLooper();
        waitForText(app, "A generator makes a picture by itself");

        for (EffectType type : app.group("Generate")) {
            Bitmap result = app.apply(type);
            assertTrue(type.name, distinctColours(result) > 1);
            // Fails only when both the centre and the top-left pixel equal the source's pixels
            // there, which is what an unchanged picture would show.
            assertFalse(type.name, result.getPixel(result.getWidth() / 2, result.getHeight() / 2) == picture.getPixel(32, 24)
                    && result.getPixel(1, 1) == picture.getPixel(1, 1));
            if (type.name.equals("Horizontal Gradient")) {
                // black at the left, white at the right, brighter at each step, the same down a column
                int y = result.getHeight() / 2;
                // Red stands for brightness here, since a grey gradient has equal channels.
                assertTrue(Color.red(result.getPixel(0, y)) < 16);
                assertTrue(Color.red(result.getPixel(result.getWidth() - 1, y)) > 200);
                for (int x = 1; x < result.getWidth(); x++) {
                    assertTrue(Color.red(result.getPixel(x, y)) >= Color.red(result.getPixel(x - 1, y)));
                    // Each column must match its top and bottom pixels, so the gradient varies
                    // only across.
                    assertEquals(result.getPixel(x, 0), result.getPixel(x, result.getHeight() - 1));
                }
            }
            if (type.name.equals("Checkerboard")) {
                // black and white squares alternating, as many across as down on the square result
                ArrayList<Integer> across = runs(result, true), down = runs(result, false);
                // At least 8 runs across the middle row means at least 8 alternating squares.
                assertTrue(across.size() >= 8);
                // The delta of 1 lets the row and the column differ by one run.
                assertEquals(across.size(), down.size(), 1);
                // The first and last runs are skipped because the picture's edges may cut those
                // squares short; every inner run must be within 1.5 pixels of the second run.
                for (int i = 1; i < across.size() - 1; i++) {
                    assertEquals(across.get(1), across.get(i), 1.5);
                }
                int y = result.getHeight() / 2;
                for (int x = 1; x < result.getWidth(); x++) {
                    int lum = Color.red(result.getPixel(x, y));
                    // Each pixel of the middle row must be near black (under 40), near white (over
                    // 215), or a step of more than 40 from its left neighbour, so soft grey ramps
                    // fail.
                    assertTrue(lum < 40 || lum > 215 || Math.abs(lum - Color.red(result.getPixel(x - 1, y))) > 40);
                }
            }
        }
    }

    /** Lengths of the runs of black or white along the middle row (across) or column. */
    private static ArrayList<Integer> runs(Bitmap b, boolean across) {
        ArrayList<Integer> runs = new ArrayList<>();
        // The middle row is walked when across is true, the middle column otherwise.
        int n = across ? b.getWidth() : b.getHeight();
        boolean previous = false;
        for (int i = 0; i < n; i++) {
            int c = across ? b.getPixel(i, b.getHeight() / 2) : b.getPixel(b.getWidth() / 2, i);
            boolean white = Color.red(c) > 127;
            // A run starts at the first pixel and at each flip between dark and light: reds
            // 0,0,255,255,255 give runs [2,3].
            if (i == 0 || white != previous) {
                runs.add(0);
            }
            runs.set(runs.size() - 1, runs.get(runs.size() - 1) + 1);
            previous = white;
        }
        return runs;
    }

    private static int distinctColours(Bitmap b) {
        java.util.HashSet<Integer> colours = new java.util.HashSet<>();
        // Every third pixel in each direction is added to a set, so duplicates count once.
        for (int y = 0; y < b.getHeight(); y += 3) {
            for (int x = 0; x < b.getWidth(); x += 3) {
                colours.add(b.getPixel(x, y));
            }
        }
        return colours.size();
    }

    private static void waitForText(AppDriver app, String text) throws InterruptedException {
        // Polls for up to 5 seconds, idling the main looper on each pass and sleeping 20 ms
        // between passes, then fails.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (findText(app.activity.getWindow().getDecorView(), text)) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no tip \"" + text + "\"");
    }

    private static View findButton(View view, String label) {
        // Matches only a ToolbarToggleButton with exactly this label; the first match in child
        // order wins.
        if (view instanceof com.bravotec.gui.ToolbarToggleButton && label.equals(((com.bravotec.gui.ToolbarToggleButton) view).getLabel())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean findText(View view, String text) {
        // Any TextView whose text contains the given text matches, so a longer tip passes as well.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
