/*
 * Holder pairing a reduced bitmap with the full-size dimensions it stands for.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

/**
 * A reduced bitmap standing for a picture of width x height pixels (the full size), as made for
 * previews under a pixel cap.
 */
public class ScaledBitmap {
    public Bitmap bitmap;
    /**
     * width and height give the full size, not the bitmap's own, which can be smaller.
     */
    public int width;
    public int height;

    public ScaledBitmap(Bitmap bitmap, int width, int height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "ScaledBitmap(" + bitmap + " for " + width + "x" + height + ")";
    }
}
