/*
 * Draws a spirograph-like closed curve, stroked in color2 over a color1 background. Each curve
 * point is the sum of a unit circle and two smaller circles, sized by size1 and size2, that turn
 * at rates set by count1 and count2. eval fills the background, moves the canvas origin to the
 * centre with offset and scale, then samples getPos along the curve and joins the samples with
 * quadratic segments.
 */
package com.bravotec.paplib.filter.generator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageGenerator;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Log;
import com.bravotec.util.MathUtils;

import java.util.HashMap;

public class SpirographImage extends ImageGenerator {

    /**
     * Number of samples per unit of period; the whole curve uses period times this, always an even
     * count, which the two-step loop below needs.
     */
    final int samplesPerPeriod = 4;

    @Override
    public String getName() {
        return "spirograph";
    }

    @Override
    public Bitmap eval(Task task, int width, int height, float awidth, float aheight, HashMap<String, Value> values, String shaSum, EvalContext evalCtx) throws EvalException {
        // Evaluate all properties
        final long t0 = System.nanoTime();

        // Paint style
        final int bkColor = getInt("color1", values, 0xFF000000);
        final int fgColor = getInt("color2", values, 0xFFFFFFFF);

        // Shape
        final float shiftX = width * getFloat("offset_x", values, 0f);
        final float shiftY = width * getFloat("offset_y", values, 0f);
        // At scale 1 the unit circle has a radius of width/3 pixels, so the curve spans roughly
        // two thirds of the width before the smaller terms are added.
        final float scale = width * getFloat("scale", values, 1f) / 3f;
        final float amplitude1 = getFloat("size1", values, 0.25f);
        final float amplitude2 = getFloat("size2", values, 0.15f);
        final int frequency1 = getInt("count1", values, 3);
        final int frequency2 = getInt("count2", values, 12);
        final int period = MathUtils.getLCM(frequency1, frequency2);

        // The stroke width is in curve units and is magnified by the canvas scale. With intensity
        // 10, width 900 and scale 1, that is 0.01 times 300, or 3 px.
        final float strokeWidth = getFloat("intensity", values, 10f) * 0.001f;

        final Bitmap bitmap = evalCtx.getWritableBitmap(evalCtx.preview ? lastPreviewSHA1 : lastEvaluatedSHA1, width, height);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bkColor);
        // The full-size fill covers every pixel before the curve is drawn, so the result does not
        // depend on what the bitmap held before.
        canvas.drawRect(0f, 0f, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(fgColor);

        // Canvas transforms are pre-concatenated, so points are scaled first, then shifted by the
        // offsets in pixels, then centred. The offsets therefore do not grow with scale.
        canvas.translate(width/2f, height/2f);
        canvas.translate(-shiftX, -shiftY);
        canvas.scale(scale, scale);

        final int samples =  period * samplesPerPeriod;

        final PointF p1 = new PointF();
        final PointF p2 = new PointF();

        // The path starts at sample -1. The last endpoint is sample samples-1, exactly 2π further
        // along t, so the curve returns to its start whenever the period is a multiple of both
        // counts.
        getPos(p1, -1, period, frequency1, frequency2, amplitude1, amplitude2);

        final Path path = new Path();
        path.moveTo(p1.x, p1.y);
        // Each step uses the even sample as the quadratic control point and the next odd sample as
        // the endpoint, so two samples make one segment.
        for(int i = 0; i < samples; i += 2) {
            getPos(p1, i, period, frequency1, frequency2, amplitude1, amplitude2);
            getPos(p2, i+1, period, frequency1, frequency2, amplitude1, amplitude2);
            Log.d(TAG, "################## i= " + i + " p1 = " + p1 + " p2 = " + p2);
            path.quadTo(p1.x, p1.y, p2.x, p2.y);
        }
        canvas.drawPath(path, paint);

        final long t1 = System.nanoTime();
        Log.d(TAG, "-------------- time: " + (t1 - t0)*0.000001 + "ms");

        return bitmap;
    }

    /**
     * Maps sample i to t = 2πi / (4 * period), so one full set of samples covers t from 0 to 2π.
     * The smaller terms use angle t * period / freq, which makes period/freq turns per pass. For
     * example, period 12 with freq 3 makes 4 turns, and freq 12 makes 1 turn.
     */
    private void getPos(PointF out, int i, int period, int freq1, int freq2, float amp1, float amp2) {
        float t = i * (2f * (float) Math.PI) * (1f/(period*samplesPerPeriod));
        float tp = t * period;
        out.x = (float)(Math.cos(t) + amp1 * Math.cos(tp / freq1) + amp2 * Math.cos(tp / freq2));
        out.y = (float)(Math.sin(t) + amp1 * Math.sin(tp / freq1) + amp2 * Math.sin(tp / freq2));
    }

    @Override
    public Filter copy() {
        SpirographImage cpy = new SpirographImage();
        copyChildren(cpy);
        return cpy;
    }
}
