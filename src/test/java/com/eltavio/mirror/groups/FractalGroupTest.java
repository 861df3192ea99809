/*
 * Robolectric test that drives the app's Fractal group through AppDriver in two parts. First every
 * type of the group is applied to a red and blue checkerboard and must change enough sampled
 * pixels. Then the type at index 2 is applied to a flat grey picture, with a new driver and a new
 * temporary folder. Its filter gets full intensity and two iteration counts, 2 then 30, and each
 * result is checked at the centre, at a corner and by its count of white samples.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertEquals;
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

/** The Fractal group through the app. */
@RunWith(RobolectricTestRunner.class)
public class FractalGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyTypeRendersAndMandelbrotShadesTheSetByItsIterationCount() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // Squares are 16 pixels wide: (20,5) gives 1+0, which is odd, so blue; (20,20)
                // gives 1+1, which is even, so red.
                picture.setPixel(x, y, (x / 16 + y / 16) % 2 == 0 ? Color.rgb(200, 40, 40) : Color.rgb(40, 40, 200));
            }
        }
        AppDriver app = new AppDriver(picture, folder.getRoot());
        for (EffectType type : app.group("Fractal")) {
            Bitmap result = app.apply(type);
            int differing = 0;
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // Samples the result at the same relative place, so a result of any size
                    // compares with the 64x64 source; on a 128-wide result, x=32 reads column 64.
                    if (result.getPixel(x * result.getWidth() / 64, y * result.getHeight() / 64) != picture.getPixel(x, y)) {
                        differing++;
                    }
                }
            }
            // 64*64/50 is 81 in integer division, so more than 81 of the 4096 samples must differ.
            assertTrue(type.name + " changes the picture", differing > 64 * 64 / 50);
        }

        // Mandelbrot B on a grey picture at full intensity: points that never escape are white,
        // fast escapes dark; more iterations leave fewer points in the set.
        Bitmap grey = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        // A new folder keeps this driver's files apart from the first driver's root.
        app = new AppDriver(grey, folder.newFolder());
        // The type is picked by its position in the group, not by its name.
        EffectType mandelbrot = app.group("Fractal")[2];
        Bitmap before = app.apply(mandelbrot);
        Filter filter = ((DynamicEffectType) mandelbrot).getFilter();
        filter.setArgAsync("intensity", new Constant(100f), Filter.PRIORITY_0);
        filter.setArgAsync("count", new Constant(2), Filter.PRIORITY_0);
        Bitmap few = app.waitForResult(before);
        int fewInside = white(few);
        int w = few.getWidth();
        int h = few.getHeight();
        assertEquals("the model centre (-0.25, 0) is in the set", Color.WHITE, few.getPixel(w / 2, h / 2));

        filter.setArgAsync("count", new Constant(30), Filter.PRIORITY_0);
        Bitmap many = app.waitForResult(few);
        int manyInside = white(many);
        assertEquals(Color.WHITE, many.getPixel(w / 2, h / 2));
        assertTrue("a corner escapes at once, so it is dark", Color.red(many.getPixel(2, 2)) < 60);
        assertTrue("30 iterations leave fewer points in the set than 2: " + fewInside + " then " + manyInside,
                manyInside < fewInside * 3 / 4 && manyInside > 0);
    }

    private static int white(Bitmap result) {
        int white = 0;
        // Only every 8th pixel in each direction is sampled, so a 32x32 result gives 16 samples; a
        // sample counts as white when its red is 250 or more.
        for (int y = 0; y < result.getHeight(); y += 8) {
            for (int x = 0; x < result.getWidth(); x += 8) {
                if (Color.red(result.getPixel(x, y)) >= 250) {
                    white++;
                }
            }
        }
        return white;
    }
}
