/*
 * Renders a nested tiling of an image. Each pass draws the current image four times, one tile per
 * quadrant, with blend alpha over a copy of the previous result. The tiles are rotated about the
 * centre by 0, phase, 2·phase and 3·phase radians. Each pass's result becomes the next pass's
 * input, so count passes nest the image count levels deep.
 */
package com.bravotec.paplib.filter.fractal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Bitmaps;

import java.util.HashMap;

public class Perlinify extends ImageTransform {
    public static final String TAG = Perlinify.class.toString();

    public static Perlinify create(Filter __source, int __count) {
        Perlinify f = new Perlinify();
        f.setArg("source", __source);
        f.setArg("count", __count);
        f.setArg("blend", 50.f);
        f.setArg("phase", 0.0f);
        return f;
    }

    /**
     * Actual implementation of the filter
     */
    public Bitmap eval(Task task, Bitmap __source,
            float __srcMppx, float __srcMppy,
            HashMap<String, Value>__args,
            String __argsHash, EvalContext __ctx) throws EvalException {
        // count is read as an int but held as a float. With count 0 or less the loop is skipped
        // and an unaltered copy of the source is returned.
        float count = getInt("count", __args, 2);
        float blend = getFloat("blend", __args, 50.f);
        float phase = getFloat("phase", __args, 0.0f);

        Bitmap buffer = Bitmaps.copy(__source);

        Canvas bufferCanvas = new Canvas(buffer);
        Paint p = new Paint();
        // blend is a percentage: 0 maps to alpha 0 and 100 maps to 255.
        p.setAlpha((int)Math.round((double)blend * 2.55));
        Rect source = new Rect(0, 0, __source.getWidth(), __source.getHeight());
        float cx = buffer.getWidth() * 0.5f, cy = buffer.getHeight() * 0.5f;

        Matrix m = new Matrix();
        Bitmap current = __source;
        Bitmap next;

        for (int i = 0; i < count; ++i) {
            // The scale 0.5/max(|cos a|,|sin a|) enlarges rotated tiles: a = 0 gives 0.5, and a =
            // π/4 gives about 0.71. Because the angle here is zero, the top-left tile is half size
            // and unrotated.
            double maxX = Math.max(Math.abs(Math.cos(phase * 0)), Math.abs(Math.sin(phase * 0)));
            float rMaxX = 1 / (float)maxX * 0.5f;
            m.reset();
            m.postScale(rMaxX, rMaxX);
            bufferCanvas.drawBitmap(current, m, p);

            maxX = Math.max(Math.abs(Math.cos(phase)), Math.abs(Math.sin(phase)));
            rMaxX = 1 / (float)maxX * 0.5f;
            m.reset();
            // The tile is rotated about the centre, then scaled, and the final offset (cx, 0)
            // places it in the top-right quadrant.
            m.postTranslate(-cx, -cy);
            m.postRotate(phase * 180.0f / (float) Math.PI);
            m.postTranslate(cx, cy);
            m.postScale(rMaxX, rMaxX);

            m.postTranslate(cx, 0);
            bufferCanvas.drawBitmap(current, m, p);

            maxX = Math.max(Math.abs(Math.cos(phase * 2)), Math.abs(Math.sin(phase * 2)));
            rMaxX = 1 / (float)maxX * 0.5f;
            m.reset();
            m.postTranslate(-cx, -cy);
            m.postRotate(phase * 2 * 180.0f / (float) Math.PI);
            m.postTranslate(cx, cy);
            m.postScale(rMaxX, rMaxX);

            // The offset (cx, cy) puts this tile, rotated by twice the phase, in the bottom-right
            // quadrant.
            m.postTranslate(cx, cy);
            bufferCanvas.drawBitmap(current, m, p);

            maxX = Math.max(Math.abs(Math.cos(phase * 3)), Math.abs(Math.sin(phase * 3)));
            rMaxX = 1 / (float)maxX * 0.5f;
            m.reset();
            m.postTranslate(-cx, -cy);
            m.postRotate(phase * 3 * 180.0f / (float) Math.PI);
            m.postTranslate(cx, cy);
            m.postScale(rMaxX, rMaxX);
            // The offset (0, cy) puts the tile rotated by three times the phase in the bottom-left
            // quadrant.
            m.postTranslate(0, cy);
            bufferCanvas.drawBitmap(current, m, p);

            if (task != null) {
                task.reportProgress(Integer.toString(this.hashCode()), (float) (i + 1) / count);
            }

            if (i == count - 1) {
                break;
            }

            // Swap buffers: the result of this pass becomes the input of the next one
            if (i > 0) {
                // From the second pass on, the spent input bitmap is reused. On the first pass
                // current is the caller's source, which must not be drawn on, so a copy is made
                // instead.
                next = current;
            } else {
                next = Bitmaps.copy(buffer);
            }
            bufferCanvas = new Canvas(next);
            // Seeding next with this pass's pixels makes the following pass draw its tiles over
            // the previous result instead of over a blank bitmap.
            bufferCanvas.drawBitmap(buffer, 0, 0, null);

            current = buffer;
            buffer = next;
        }


        return buffer;
    }

    public Filter copy() {
        Perlinify f = new Perlinify();
        copyChildren(f);
        return f;
    }

    public String getName() {
        return "perlinify";
    }
}
