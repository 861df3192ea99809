/*
 * Multiplies each pixel's color channels by the "color" child, white by default, and draws the
 * result into a bitmap of the input's size that the EvalContext supplies.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.bravotec.paplib.engine.Task;

import java.util.HashMap;

public class ColorizedImage extends ImageTransform {
    @Override
    public String getName() {
        return "colorize";
    }

    @Override
    public Bitmap eval(Task task, Bitmap input_image, float ratioWidth, float ratioHeight, HashMap<String, Value> children,
            String sha1, EvalContext context) throws EvalException {

        int color = getInt("color", children, Color.WHITE);

        // Target bitmap
        int w = input_image.getWidth();
        int h = input_image.getHeight();
        // Whether this is a preview decides which of the two SHA1 fields kept by the base class
        // becomes the key for the writable bitmap.
        String cache_key = context.preview ? lastPreviewSHA1 : lastEvaluatedSHA1;
        Bitmap output = context.getWritableBitmap(cache_key, w, h);
        Canvas c = new Canvas(output);

        Paint paint = new Paint(color);
        // LightingColorFilter scales each RGB channel by the matching channel of color over 255,
        // leaving alpha untouched, so white keeps pixels as they are and 0xFF808080 about halves
        // each channel.
        paint.setColorFilter(new LightingColorFilter(color, 1));
        c.drawBitmap(input_image, 0, 0, paint);

        return output;
    }

    @Override
    public Filter copy() {
        Filter f = new ColorizedImage();
        copyChildren(f);
        return f;
    }
}
