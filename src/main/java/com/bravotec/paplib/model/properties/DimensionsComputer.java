/*
 * A Function1 that accepts any object. Given an Android Bitmap, it returns a new Dimensions of
 * that bitmap's width and height. For null or any other value, it returns null instead of
 * throwing.
 */
package com.bravotec.paplib.model.properties;

import android.graphics.Bitmap;

import com.bravotec.util.Dimensions;
import com.bravotec.util.Function1;

/**
 * Computes the dimensions of the given bitmap (the "dimensions" source property).
 */
public class DimensionsComputer implements Function1 {

    @Override
    public Object eval(Object e) {
        if (!(e instanceof Bitmap)) {
            return null;
        }
        Bitmap bitmap = (Bitmap) e;
        return new Dimensions(bitmap.getWidth(), bitmap.getHeight());
    }
}
