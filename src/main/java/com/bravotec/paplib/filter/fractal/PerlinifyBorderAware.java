/*
 * Pads the source with a one-pixel border taken from its opposite edges, as if the image wrapped
 * around. It stretches the padded image into an output sized by Bitmaps.getDimensions so that the
 * border falls just outside the frame, which lets bitmap filtering blend each edge with its
 * wrapped neighbour. It then runs count - 1 passes. Each pass draws the current image, scaled into
 * all four quadrants with blend alpha, over a copy of the previous result.
 */
package com.bravotec.paplib.filter.fractal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Dimensions;

import java.util.HashMap;

public class PerlinifyBorderAware extends ImageTransform {
    public static final String TAG = PerlinifyBorderAware.class.toString();

    public static PerlinifyBorderAware create(Filter __source, int __count) {
        return create(__source, __count, 50.0f);
    }

    public static PerlinifyBorderAware create(Filter __source, int __count, float __blend) {
        PerlinifyBorderAware f = new PerlinifyBorderAware();
        f.setArg("source", __source);
        f.setArg("count", __count);
        f.setArg("blend", __blend);
        return f;
    }

    /**
     * Actual implementation of the filter
     */
    public Bitmap eval(Task task, Bitmap __source,
            float __srcMppx, float __srcMppy,
            HashMap<String, Value>__args,
            String __argsHash, EvalContext __ctx) throws EvalException {
        // The loop runs count - 1 times, so count 2 gives one pass. Count 1 or less returns only
        // the resized, edge-wrapped image.
        float count = getInt("count", __args, 2);
        float blend = getFloat("blend", __args, 50.f);

        Paint p = new Paint();
        p.setFilterBitmap(true);

        Dimensions d;
        int inWidth = __source.getWidth();
        int inHeight = __source.getHeight();
        int ba_W = inWidth + 2;
        int ba_H = inHeight + 2;
        Bitmap source = Bitmap.createBitmap(ba_W, ba_H, Bitmap.Config.ARGB_8888);
        Canvas ba_c = new Canvas(source);
        ba_c.drawBitmap(__source, 1, 1, null);
        // Corner / edge pixels
        source.setPixel(0, 0, __source.getPixel(inWidth - 1, inHeight - 1));
        // Each corner takes the diagonally opposite input pixel. For example, the bottom-left pad
        // pixel gets input pixel (inWidth-1, 0).
        source.setPixel(0, inHeight + 1, __source.getPixel(inWidth - 1, 0));
        source.setPixel(inWidth + 1, 0, __source.getPixel(0, inHeight - 1));
        source.setPixel(inWidth + 1, inHeight + 1, __source.getPixel(0, 0));
        // The input's right column fills the left pad, its left column the right pad, its bottom
        // row the top pad and its top row the bottom pad.
        ba_c.drawBitmap(__source, new Rect(inWidth - 1, 0, inWidth, inHeight), new RectF(0, 1, 1, inHeight + 1), null);
        ba_c.drawBitmap(__source, new Rect(0, 0, 1, inHeight), new RectF(inWidth + 1, 1, inWidth + 2, inHeight + 1), null);
        ba_c.drawBitmap(__source, new Rect(0, inHeight - 1, inWidth, inHeight), new RectF(1, 0, inWidth + 1, 1), null);
        ba_c.drawBitmap(__source, new Rect(0, 0, inWidth, 1), new RectF(1, inHeight + 1, inWidth + 1, inHeight + 2), null);
        // Output
        if (__ctx.maxBitmapSize == 0) {
            // When maxBitmapSize is 0, the input's own pixel count is passed as the size argument.
            // The aspect ratio is width over height in both cases.
            d = Bitmaps.getDimensions((float) inWidth / (float) inHeight, inWidth * inHeight);
        } else {
            d = Bitmaps.getDimensions((float) inWidth / (float) inHeight, __ctx.maxBitmapSize);
        }
        Bitmap buffer = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888);
        Canvas bufferCanvas = new Canvas(buffer);
        // The destination rectangle reaches one scaled input pixel past each side. For example, a
        // 100x50 input drawn into a 200x100 output gives the rect (-2, -2, 202, 102): 102 padded
        // pixels span 204 output pixels, 2 each.
        bufferCanvas.drawBitmap(source, new Rect(0, 0, ba_W, ba_H), new RectF(-d.width / (float)inWidth * 1.f,
                -d.height / (float)inHeight * 1.f, d.width + d.width / (float)inWidth * 1.f, d.height + d.height / (float)inHeight * 1.f), p);

        // Alpha is set only after the base draw, so the stretched image is opaque and only the
        // quadrant tiles blend.
        p.setAlpha((int)Math.round((double)blend * 2.55));

        float cx = d.width * 0.5f, cy = d.height * 0.5f;
        Bitmap current = Bitmaps.copy(buffer);
        Rect outBufferRect = new Rect(0, 0, d.width, d.height);
        Bitmap previous;
        for (int i = 0; i < count - 1; ++i) {
            bufferCanvas.drawBitmap(current, outBufferRect, new RectF(0, 0, cx, cy), p);
            bufferCanvas.drawBitmap(current, outBufferRect, new RectF(cx, 0, d.width, cy), p);
            bufferCanvas.drawBitmap(current, outBufferRect, new RectF(0, cy, cx, d.height), p);
            bufferCanvas.drawBitmap(current, outBufferRect, new RectF(cx, cy, d.width, d.height), p);

            if (task != null) {
                // Progress is (i+1)/count, so with count 3 the two passes report 1/3 and 2/3.
                task.reportProgress(Integer.toString(this.hashCode()), (float) (i + 1) / count);
            }

            if (i == count - 1) {
                break;
            }

            // Swap buffers: the result of this pass becomes the input of the next one
            bufferCanvas = new Canvas(current);
            // After this copy both bitmaps hold the pass's result. The swap makes the old target
            // the next input, and the next pass draws over the copy.
            bufferCanvas.drawBitmap(buffer, 0, 0, null);

            previous = buffer;
            buffer = current;
            current = previous;
        }

        return buffer;
    }

    public Filter copy() {
        PerlinifyBorderAware f = new PerlinifyBorderAware();
        copyChildren(f);
        return f;
    }

    public String getName() {
        return "perlinify_ba";
    }
}
