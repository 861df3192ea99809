/*
 * Fills a new width-by-height ARGB bitmap with random opaque colours, one independent random value
 * per channel for each pixel. The sequence comes from a Random seeded with the "seed" argument, so
 * the same seed and size give the same image. eval builds the image one row at a time, and copy
 * makes a fresh instance with the children copied over.
 */
package com.bravotec.paplib.filter.generator;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageGenerator;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;
import java.util.Random;

public class NoiseImage extends ImageGenerator {

    @Override
    public String getName() {
        return "noise";
    }

    @Override
    public Bitmap eval(Task task, int width, int height, float awidth, float aheight, HashMap<String, Value> values, String shaSum, EvalContext evalCtx) throws EvalException {
        int seed = getInt("seed", values, 0);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the output repeatable, but only while the draw order stays red,
        // green, blue per pixel, left to right and top to bottom; reordering these calls changes
        // every image.
        Random number = new Random(seed);
        // One row buffer is reused for every row, so the extra memory is width ints rather than
        // width times height.
        int[] pixels = new int[width];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; x++) {
                pixels[x] = Color.rgb(number.nextInt(256), number.nextInt(256), number.nextInt(256));
            }
            // Writes the buffer into row y only: offset 0, stride width, a region width wide and 1
            // tall.
            bitmap.setPixels(pixels, 0, width, 0, y, width, 1);
        }
        return bitmap;
    }

    @Override
    public Filter copy() {
        NoiseImage cpy = new NoiseImage();
        copyChildren(cpy);
        return cpy;
    }
}
