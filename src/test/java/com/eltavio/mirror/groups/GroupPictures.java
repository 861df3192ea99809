/*
 * Helpers shared by the group tests: a reproducible gradient source picture, whose colour at any
 * point can be computed, and comparisons that allow small per-channel errors between pictures of
 * different sizes.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Test pictures for the group tests, and comparisons of what the app shows. */
class GroupPictures {

    /** A picture whose red grows with x and green with y; the top-left quadrant is flat grey when asked. */
    static Bitmap gradient(int width, int height, boolean flatTopLeft) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The flat quadrant covers x below width/2 and y below height/2, so on a 64x48
                // picture it spans 32x24 pixels.
                boolean flat = flatTopLeft && x < width / 2 && y < height / 2;
                bitmap.setPixel(x, y, flat ? Color.rgb(128, 128, 128) : gradientColor(x + 0.5f, y + 0.5f));
            }
        }
        return bitmap;
    }

    /** The gradient's colour at a point of the picture (pixel centres at +0.5). */
    static int gradientColor(float x, float y) {
        // At a pixel centre the -0.5 cancels its +0.5: pixel (0,0) is rgb(30,20,100) and pixel
        // (10,5) is rgb(60,40,100); on 64x48 the largest values are 219 red and 208 green.
        return Color.rgb(Math.round(3 * (x - 0.5f) + 30), Math.round(4 * (y - 0.5f) + 20), 100);
    }

    /**
     * The largest single-channel difference is used; alpha is ignored.
     */
    static int difference(int c1, int c2) {
        return Math.max(Math.abs(Color.red(c1) - Color.red(c2)),
                Math.max(Math.abs(Color.green(c1) - Color.green(c2)), Math.abs(Color.blue(c1) - Color.blue(c2))));
    }

    static void assertClose(String what, int expected, int actual, int tolerance) {
        assertTrue(what + ": expected " + Integer.toHexString(expected) + ", got " + Integer.toHexString(actual),
                difference(expected, actual) <= tolerance);
    }

    /** Whether more than 1% of the result's pixels differ clearly from the source laid over the result. */
    static boolean differs(Bitmap source, Bitmap result) {
        // The source is scaled with filtering to the result's size, so each result pixel has a
        // counterpart.
        Bitmap scaled = Bitmap.createScaledBitmap(source, result.getWidth(), result.getHeight(), true);
        int count = 0;
        for (int y = 0; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                if (difference(scaled.getPixel(x, y), result.getPixel(x, y)) > 12) {
                    count++;
                }
            }
        }
        // The 1% uses integer division: a 64x48 result needs more than 30 clearly differing
        // pixels, a difference over 12 in some channel.
        return count > result.getWidth() * result.getHeight() / 100;
    }
}
