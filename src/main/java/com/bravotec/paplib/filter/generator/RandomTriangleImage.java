/*
 * Draws 100 filled triangles in random colours onto a new bitmap the size of the output, seeded by
 * "seed" so results repeat for the same seed and size. eval sets up the bitmap and Random and
 * hands them to addTriangles, which does all the drawing with a single reused Path and Paint.
 */
package com.bravotec.paplib.filter.generator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageGenerator;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;
import java.util.Random;

public class RandomTriangleImage extends ImageGenerator {

    @Override
    public String getName() {
        return "triangles";
    }

    @Override
    public Bitmap eval(Task task, int width, int height, float awidth, float aheight, HashMap<String, Value> values, String shaSum, EvalContext evalCtx) throws EvalException {
        int seed = getInt("seed", values, 0);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Generate random triangles
        addTriangles(bitmap, new Random(seed), 100, 0.35f);

        return bitmap;
    }

    /**
     * Each vertex lies within about ratio times the bitmap width of a random anchor point, so
     * triangles scale with width. For example, width 1000 and ratio 0.35 give maxSize 350 and size
     * 700, so each offset is nextInt(700) - 350, in -350..349. Vertices may fall outside the
     * bitmap; the canvas clips them. A zero width, zero height or zero size makes nextInt throw
     * IllegalArgumentException.
     */
    public void addTriangles(Bitmap bitmap, Random random, int noTriangles, float ratio) {

        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final float maxSize = ratio * width;
        final int size = Math.round(2f * maxSize);

        // Each triangle draws in a fixed order: anchor x and y, six vertex coordinates, then three
        // colour channels. Keep this order or seeded images change.
        for (int i = 0; i < noTriangles; i++) {

            int px = random.nextInt(width);
            int py = random.nextInt(height);

            // The path is shared across iterations, so it is cleared first; otherwise every
            // earlier triangle would be drawn again.
            path.reset();
            path.moveTo(px+random.nextInt(size)-maxSize, py+random.nextInt(size)-maxSize);
            path.lineTo(px+random.nextInt(size)-maxSize, py+random.nextInt(size)-maxSize);
            path.lineTo(px+random.nextInt(size)-maxSize, py+random.nextInt(size)-maxSize);
            path.close();

            paint.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public Filter copy() {
        RandomTriangleImage cpy = new RandomTriangleImage();
        copyChildren(cpy);
        return cpy;
    }
}
