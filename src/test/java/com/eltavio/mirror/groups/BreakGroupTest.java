/*
 * Checks on a colour-coded gradient that every Break type builds its result only from the
 * picture's own pixels and moves some of them. Each sampled colour is decoded back to the source
 * position it came from. The Break type at index 6 is then taken as the shuffle: its model_scale
 * argument is set asynchronously, the test waits for a new result, and it counts colour jumps
 * along rows to show that the smaller tiles multiply the piece edges.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravotec.paplib.effect.DynamicEffectType;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Break group through the app: its types cut the picture into pieces of its own pixels. */
@RunWith(RobolectricTestRunner.class)
public class BreakGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Red grows to the right, green downwards, blue is 128 everywhere: each pixel tells where it came from. */
    private static Bitmap gradient() {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // x * 4 reaches 252 at x = 63, so red / 4 and green / 4 give back the source
                // column and row. For example, (10, 20) is rgb(40, 80, 128).
                picture.setPixel(x, y, Color.rgb(x * 4, y * 4, 128));
            }
        }
        return picture;
    }

    @Test
    public void everyTypeMovesPiecesOfThePictureAndShuffleTilesFollowTheScale() throws Exception {
        AppDriver app = new AppDriver(gradient(), folder.getRoot());
        for (EffectType type : app.group("Break")) {
            Bitmap result = app.apply(type);
            int moved = 0;
            int samples = 0;
            // Steps of a fortieth of each side sample about 40 by 40 points. The result must be at
            // least 40 pixels on each side, since a zero step would not advance.
            for (int y = 0; y < result.getHeight(); y += result.getHeight() / 40) {
                for (int x = 0; x < result.getWidth(); x += result.getWidth() / 40) {
                    int c = result.getPixel(x, y);
                    // Blue must stay 128 within 2 and alpha must stay 255, so no sample may come
                    // from a transparent gap or from a colour with another blue.
                    assertTrue(type.name + " shows a colour the picture has not at " + x + "," + y,
                            Math.abs(Color.blue(c) - 128) <= 2 && Color.alpha(c) == 255);
                    // where the source has this pixel's colour, in the result's coordinates
                    float fromX = Color.red(c) / 4f * result.getWidth() / 64f;
                    // Decodes where the source has this colour, at the result's scale. For
                    // example, red 40 is source column 10, which is x = 20 in a 128-wide result.
                    float fromY = Color.green(c) / 4f * result.getHeight() / 64f;
                    // A sample counts as moved when it sits more than 1% of the result's size away
                    // from its origin on either axis.
                    if (Math.abs(fromX - x) > result.getWidth() / 100f || Math.abs(fromY - y) > result.getHeight() / 100f) {
                        moved++;
                    }
                    samples++;
                }
            }
            // More than 2% of the samples must have moved; for example, more than 32 of 1600.
            assertTrue(type.name + " moves pieces: " + moved + " of " + samples, moved > samples / 50);
        }

        // Index 6 of the group is taken as the shuffle, so the test depends on the group's order.
        EffectType shuffle = app.group("Break")[6];
        Bitmap large = app.apply(shuffle);
        int largeTiles = jumps(large);
        // A model_scale of 0.1 must shrink the tiles. The assert needs more than 1.5 times as many
        // jumps as the starting result.
        Bitmap small = set(app, shuffle, "model_scale", 0.1f, large);
        int smallTiles = jumps(small);
        assertTrue("tiles half as large: " + largeTiles + " then " + smallTiles + " jumps", smallTiles > largeTiles * 3 / 2);
    }

    private static Bitmap set(AppDriver app, EffectType type, String arg, float value, Bitmap before) {
        Filter filter = ((DynamicEffectType) type).getFilter();
        // setArgAsync returns before the picture is redrawn; waitForResult is given the previous
        // bitmap so that it waits for a new one.
        filter.setArgAsync(arg, new Constant(value), Filter.PRIORITY_0);
        return app.waitForResult(before);
    }

    /** Places along rows where the colour leaps, as between two pieces. */
    private static int jumps(Bitmap result) {
        int jumps = 0;
        // Starts at row 5 and steps a twentieth of the height, which gives about 20 rows.
        for (int y = 5; y < result.getHeight(); y += result.getHeight() / 20) {
            for (int x = 1; x < result.getWidth(); x++) {
                int a = result.getPixel(x - 1, y);
                int b = result.getPixel(x, y);
                // Inside a piece, neighbours differ by about 4 in red and 0 in green at the
                // source's size. A red-plus-green difference over 12 therefore marks an edge
                // between pieces.
                if (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) > 12) {
                    jumps++;
                }
            }
        }
        return jumps;
    }
}
