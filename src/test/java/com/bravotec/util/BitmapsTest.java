/*
 * Checks Bitmaps' size rules. A ratio and a pixel count give a size, and a larger size shrinks to
 * the count with its shape kept. A maximum side length caps either side, and scale shrinks a
 * picture to a pixel count with its colours kept.
 */
package com.bravotec.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The output-size rules that the GL filters size their results with. */
@RunWith(RobolectricTestRunner.class)
public class BitmapsTest {

    @Test
    public void sizesKeepTheRatioWithinTheLimits() {
        assertEquals("1024x1024", Bitmaps.getDimensions(1f, 1024 * 1024).toString());
        // 1000 * 500 = 500000 at ratio 2.
        assertEquals("1000x500", Bitmaps.getDimensions(2f, 500000).toString());
        // a size that fits is kept, a larger one shrinks to the pixel count
        assertEquals("300x200", Bitmaps.getDimensions(300, 200, -1, -1, 500000).toString());
        // 2000x1000 is four times over 500000, so each side halves, giving 1000x500.
        assertEquals("1000x500", Bitmaps.getDimensions(2000, 1000, -1, -1, 500000).toString());
        // the longest side is capped by the texture size
        assertEquals("2048x1024", Bitmaps.getDimensionsWithMaxLength(2f, 8000000, 2048).toString());
        assertEquals("1024x2048", Bitmaps.getDimensionsWithMaxLength(0.5f, 8000000, 2048).toString());
    }

    @Test
    public void scaledPictureKeepsItsColours() {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        // 200 is a pixel count: 40x20 halves on each side to 20x10, as 20 * 10 = 200.
        Bitmap scaled = Bitmaps.scale(source, 200);
        assertEquals(20, scaled.getWidth());
        assertEquals(10, scaled.getHeight());
        assertEquals(Color.RED, scaled.getPixel(5, 5));
    }
}
