/*
 * Builds and evaluates a filter that composites a second image over the first. create stores the
 * two sources, the blend type and an intensity as filter arguments, and eval reads them back. eval
 * scales the second image so it covers the first around their centers. It then draws that image
 * with a Porter-Duff mode chosen by the blend type and an alpha taken from the intensity.
 * Subtraction is built from one inversion before an additive draw and another after it.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Bitmaps;

import java.util.HashMap;

public class Blend extends ImageTransform {

    public static final String TAG = Blend.class.toString();

    public final static String NORMAL = "NORMAL";
    public final static String ADD = "ADD";
    public final static String MUL = "MUL";
    public final static String SUB = "SUB";

    public static Filter create(Filter source, Filter source2, String blendType) {
        return create(source, source2, blendType, 100.0f);
    }

    public static Filter create(Filter source, Filter source2, String blendType, float intensity) {
        Filter res = new Blend();
        res.setArg("source", source);
        res.setArg("source2", source2);
        res.setArg("blend_type", blendType);
        res.setArg("intensity", intensity);
        return res;
    }

    public String getName() {
        return "blend";
    }

    /**
     * Maps the four blend type names to 1 through 4 in declaration order; null or any other string
     * gives 0.
     */
    public static final int blendTypeToInt(String blendType) {
        if (NORMAL.equals(blendType)) {
            return 1;
        } else if (ADD.equals(blendType)) {
            return 2;
        } else if (MUL.equals(blendType)) {
            return 3;
        } else if (SUB.equals(blendType)) {
            return 4;
        }
        return 0;
    }

    @Override
    public Bitmap eval(Task task, Bitmap src, float ratioWidth, float ratioHeight, HashMap<String, Value> children, String sha1Children, EvalContext evalContext) throws EvalException {
        Bitmap src2 = getBitmap("source2", children, null);
        // Intensity is a percentage. 100, the create default, gives alpha 255. The fallback of 50,
        // used when the argument is absent, gives (int)(0.5 * 255) = 127.
        float intensity = getFloat("intensity", children, 50f);
        String blendType = getString("blend_type", children, NORMAL);

        System.nanoTime();

        int width = src.getWidth();
        int height = src.getHeight();
        Matrix m = new Matrix();
        // Moves src2's center to the origin, scales it by the larger of the two size ratios so it
        // covers the whole destination, then moves it to the destination's center. For a 1000x500
        // source and a 200x200 src2, sc = max(5, 2.5) = 5, giving 1000x1000 with 250 pixels
        // cropped above and below. The integer halving drops half a pixel for odd sizes.
        m.postTranslate(-src2.getWidth() / 2, -src2.getHeight() / 2);
        float sc = Math.max((float) width / src2.getWidth(), (float) height / src2.getHeight());
        m.postScale(sc, sc);
        m.postTranslate(width / 2, height / 2);

        Paint p = new Paint();
        p.setFilterBitmap(true);

        Bitmap dest = Bitmaps.copy(src);
        Canvas c = new Canvas(dest);

        ColorFilter cm = null;
        // For SUB, the copy is overwritten with the inverted source (each color channel becomes
        // 255 minus its value, alpha kept) before src2 is added.
        if (SUB.equals(blendType)) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.set(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0});

            cm = new ColorMatrixColorFilter(colorMatrix);
            p.setColorFilter(cm);
            c.drawBitmap(src, 0f, 0f, p);
            p.setColorFilter(null);
        }

        // Below Honeycomb no xfermode is set, so every blend type falls back to plain alpha
        // drawing; a type outside the four names keeps OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PorterDuff.Mode mode = PorterDuff.Mode.OVERLAY;

            // subtraction is done as an addition between inverted images
            switch (blendType) {
                case NORMAL:
                    mode = PorterDuff.Mode.OVERLAY;
                    break;
                case ADD:
                case SUB:
                    mode = PorterDuff.Mode.ADD;
                    break;
                case MUL:
                    mode = PorterDuff.Mode.MULTIPLY;
                    break;
            }

            PorterDuffXfermode pdfx = new PorterDuffXfermode(mode);
            p.setXfermode(pdfx);
        }

        p.setAlpha((int) (0.01f * intensity * 255f));

        c.drawBitmap(src2, m, p);

        // Inverting the sum turns the addition into a subtraction. With a source channel of 200
        // and src2 at 50, at full intensity: 255-200 = 55, then 55+50 = 105, then 255-105 = 150,
        // which is 200-50. Because ADD saturates at 255, results below zero clamp to 0.
        if (SUB.equals(blendType)) {

            // The paint still carries the ADD xfermode when drawing onto the blank bitmap, but
            // draws at full alpha so the result stays opaque.
            p.setColorFilter(cm);
            p.setAlpha(255);

            Bitmap dest2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c2 = new Canvas(dest2);

            c2.drawBitmap(dest, 0, 0, p);
            dest = dest2;
        }

        return dest;
    }

    @Override
    public Filter copy() {
        Blend blend = new Blend();
        copyChildren(blend);
        return blend;
    }
}
