/*
 * Generates a greyscale pattern from a seed by multiplying, per pixel, a random weighted sum of
 * sine harmonics over the row by another over the column. Because Random is seeded, the same seed,
 * iteration count and size give the same bitmap.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravotec.paplib.engine.Task;

import java.util.HashMap;
import java.util.Random;

public class SineImage extends ImageGenerator {
    @Override
    public Bitmap eval(Task task, int width, int height, float awidth, float aheight, HashMap<String, Value> values, String shaSum, EvalContext evalContext) throws EvalException {

        // params
        int seed = getInt("seed", values, 0);
        // At least one harmonic is used even when iterations is zero or negative.
        int iterationCount = getInt("iterations", values, 4);
        iterationCount = Math.max(iterationCount, 1);

        Random r = new Random(seed);
        float[] xPhaseShift = new float[iterationCount];
        float[] yPhaseShift = new float[iterationCount];
        float[] xFreq = new float[iterationCount];
        float[] yFreq = new float[iterationCount];
        float fx = 0;
        float fy = 0;
        for (int l=0; l<iterationCount; l++) {
            xPhaseShift[l] = r.nextFloat() * 2f * (float)Math.PI;
            yPhaseShift[l] = r.nextFloat() * 2f * (float)Math.PI;
            // These act as amplitude weights, while the harmonic number l is the frequency; the
            // growing divisor tends to give later harmonics smaller weights.
            xFreq[l] = r.nextFloat() / (l + 10f);
            yFreq[l] = r.nextFloat() / (l + 10f);
            fx += xFreq[l];
            fy += yFreq[l];
        }
        // Normalizing makes the non-negative weights sum to 1, so each weighted sum of sines stays
        // within [-1, 1]; the guard skips the division if every draw was zero.
        for (int l=0; l<iterationCount; l++) {
            if (fx != 0.0f) {
                xFreq[l] /= fx;
            }
            if (fy != 0.0f) {
                yFreq[l] /= fy;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width];
        for (int i=0; i<height; i++) {
            // Maps rows onto (0, 2*pi], e.g. height=4 gives pi/2, pi, 3pi/2, 2pi.
            float v_Y = (i+1)* (2f*(float)Math.PI)/height;
            float v = 0f;
            for (int l=0; l<iterationCount; l++) {
                // Harmonic l=0 adds the constant sin(phase) as an offset.
                v += yFreq[l] * Math.sin(v_Y * (l+0) + yPhaseShift[l]);
            }

            for (int j=0; j<width; j++) {
                // Columns use the same (0, 2*pi] mapping as rows.
                float v_X = (j+1)* (2f*(float)Math.PI)/width;
                float val = 0f;

                for (int l=0; l<iterationCount; l++) {
                    val += xFreq[l] * Math.sin(v_X * (l+0) + xPhaseShift[l]);
                }
                val *= v;
                // Both factors already lie in [-1, 1], so the clamp only absorbs float rounding.
                val = Math.max(-1.0f, Math.min(1.0f, val));

                // Maps -1 to 0, 0 to 128 and 1 to 255.
                int color = Math.round(val * 127.5f + 127.5f);

                pixels[j] = Color.rgb(color, color, color);
            }
            // pixels is reused for every row and written one row at a time.
            bitmap.setPixels(pixels, 0, width, 0, i, width, 1);
        }
        return bitmap;
    }

    @Override
    public Filter copy() {
        SineImage n = new SineImage();
        copyChildren(n);
        return n;
    }

    @Override
    public String getName() {
        return "sine";
    }
}
