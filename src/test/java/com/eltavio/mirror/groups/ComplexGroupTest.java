/*
 * Runs every Complex type on a gradient and requires each result to differ from it, then checks
 * two types by name. Kaleidoscope is sampled on circles about (c, c) over one 60-degree wedge and
 * compared with the same point turned 60 and 240 degrees and mirrored to -degrees. Rect Tiles is
 * read down one column in the top half and compared with the pixel one tile period lower.
 */
package com.eltavio.mirror.groups;

import static com.eltavio.mirror.groups.GroupPictures.assertClose;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Complex group from the app's start: every type changes the picture; the kaleidoscope's six
 * mirrors repeat its wedge every 60 degrees and mirror it across its first mirror; the rect tiles
 * (model scale 10: ten tiles per half height) repeat with that period over a flat part.
 */
@RunWith(RobolectricTestRunner.class)
public class ComplexGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyTypeRepeatsThePicture() throws Exception {
        Bitmap source = GroupPictures.gradient(64, 48, true);
        AppDriver app = new AppDriver(source, folder.getRoot());
        for (EffectType type : app.group("Complex")) {
            Bitmap result = app.apply(type);
            assertTrue(type.name, GroupPictures.differs(source, result));
            if (type.name.equals("Kaleidoscope")) {
                // c is half the result's width and is used for both coordinates of the centre.
                float c = result.getWidth() / 2f;
                // Radii 20, 37, 54 and so on while they stay below c - 2.
                for (float r = 20; r < c - 2; r += 17) {
                    // Angles 3, 11, ..., 59 cover one wedge. Each must match its copies at +60 and
                    // +240 degrees, and its mirror at -degrees, within 8.
                    for (int degrees = 3; degrees < 60; degrees += 8) {
                        int pixel = at(result, c, r, degrees);
                        assertClose("kaleidoscope at " + r + "," + degrees, pixel, at(result, c, r, degrees + 60), 8);
                        assertClose("kaleidoscope at " + r + "," + degrees, pixel, at(result, c, r, degrees + 240), 8);
                        assertClose("kaleidoscope at " + r + "," + degrees, pixel, at(result, c, r, -degrees), 8);
                    }
                }
            }
            if (type.name.equals("Rect Tiles")) {
                // Ten tiles per half height give a period of height / 20. For example, a 48-high
                // result has a period of 2.4 rows, and the row y + period is rounded.
                float period = result.getHeight() / 20f;
                int column = result.getWidth() / 4;
                int min = 255;
                int max = 0;
                // Rows stop two periods short of the middle, so y + period stays in the top half.
                for (int y = 2; y + 2 * period < result.getHeight() / 2; y++) {
                    int pixel = result.getPixel(column, y);
                    min = Math.min(min, Color.green(pixel));
                    max = Math.max(max, Color.green(pixel));
                    assertClose("tiles at row " + y, pixel, result.getPixel(column, Math.round(y + period)), 6);
                }
                // Green must vary by more than 8 down the column, so the repeat check cannot pass
                // on a flat colour.
                assertTrue("tile edges darken", max - min > 8);
            }
        }
    }

    private static int at(Bitmap bitmap, float c, float r, double degrees) {
        double a = Math.toRadians(degrees);
        // floor picks the pixel that contains the point. y grows downwards, so positive angles
        // turn clockwise on screen.
        return bitmap.getPixel((int) Math.floor(c + r * Math.cos(a)), (int) Math.floor(c + r * Math.sin(a)));
    }
}
