/*
 * Draws the source image across the whole frame, then draws count further copies of it, each
 * clipped to a shape path from CutoutMirrorImage.makePath. The shape's size moves step by step
 * from a starting factor for its type toward the final "size", so with the defaults each shape is
 * smaller than the one before it. Each step clears and redraws one reused mask bitmap and may
 * paint a blurred shadow of the shape onto the output. It then composites a zoomed, shifted copy
 * of the source through that mask. Zoom and shift grow with each step and are clamped so the copy
 * covers the shape's bounding box.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.bravotec.paplib.engine.Task;

import java.util.HashMap;

/**
 * Generates a mask path for a set of images and places them progressively inside of one another.
 */
@SuppressWarnings("unused")
public class ConcentricTransformImage extends ImageTransform {
    public static final String TAG = ConcentricTransformImage.class.toString();

    public static final String DIAMOND = "DIAMOND";
    public static final String HEART = "HEART";
    public static final String CIRCLE = "CIRCLE";
    public static final String RECTANGLE = "RECTANGLE";
    public static final String STAR4 = "STAR4";
    public static final String STAR5 = "STAR5";
    public static final String STAR6 = "STAR6";
    public static final String TRIANGLE = "TRIANGLE";
    public static final String PENTAGON = "PENTAGON";
    public static final String HEXAGON = "HEXAGON";
    public static final String SUN = "SUN";

    /**
     * Initial size factor of the first shape for each shape type, interpolated towards the final size.
     */
    public static final HashMap<String, Float> scaleFactorByType = new HashMap<>();

    /**
     * The map is static, so every instance shares it and each constructor call just puts the same
     * entries again; until an instance exists it is empty.
     */
    public ConcentricTransformImage() {
        scaleFactorByType.put(DIAMOND, 2.4f);
        scaleFactorByType.put(HEART, 2f);
        scaleFactorByType.put(CIRCLE, 1.42f);
        scaleFactorByType.put(RECTANGLE, 1f);
        scaleFactorByType.put(STAR4, 2.8f);
        scaleFactorByType.put(STAR5, 2.7f);
        scaleFactorByType.put(STAR6, 2.1f);
        scaleFactorByType.put(TRIANGLE, 2.5f);
        scaleFactorByType.put(PENTAGON, 1.7f);
        scaleFactorByType.put(HEXAGON, 1.6f);
        scaleFactorByType.put(SUN, 1.5f);
    }

    @Override
    public String getName() {
        return "concentric_transform";
    }

    @Override
    public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight, HashMap<String, Value> children,
            String sha1, EvalContext evalContext) throws EvalException {
        int w = source.getWidth();
        int h = source.getHeight();
        String type = getString("type", children, DIAMOND);
        float scaleMax = getFloat("scale", children, 1.0f);
        float shadow = getFloat("shadow", children, 0.0f);
        float finalSize = getFloat("size", children, 0.75f);
        int count = getInt("count", children, 8);
        // The offsets and x, y are all fractions of the width, the vertical ones too; y 0.1 on a
        // 1000-wide frame is 100 px.
        float xspin = getFloat("offset_x", children, 0.0f) * w;
        float yspin = getFloat("offset_y", children, 0.0f) * w;
        float x = getFloat("x", children, 0.0f) * w;
        float y = getFloat("y", children, 0.0f) * w;

        // Largest frame dimension, used as the reference size for the shapes
        int wh = Math.max(w, h);

        // Frame center
        float cx = w / 2;
        float cy = h / 2;

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        Bitmap imageLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Bitmap maskLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // The unmasked source at zoom 1 forms the background that every shape is layered over; if
        // count is below 1 the loop never runs and this copy is the whole output.
        drawImage(c, source, 0, 0, 1, paint);

        // The entry is unboxed to a float, so type must be one of the keys the constructor puts.
        float sizeLow = scaleFactorByType.get(type);
        for (int i = 1; i <= count; i++) {
            // p runs from 1/count up to exactly 1, so the last step uses the final size, zoom,
            // spin and offset; count 8 gives 0.125, 0.25, up to 1.0.
            float p = (float) i/ (float) count;
            if (task != null)
                task.reportProgress(Integer.toString(hashCode()), p);

            // For DIAMOND with default size 0.75 and count 8, the first step gives 2.4 + 0.125 *
            // (0.75 - 2.4) = 2.19375 and the last gives 0.75; the path radius is size * wh / 2.
            float size = sizeLow + p * (finalSize - sizeLow);
            float pxspin = xspin * p;
            float pyspin = yspin * p;
            float scalePart = 1 + p * (scaleMax - 1);
            float px = x * p;
            float py = y * p;

            Path diamond = CutoutMirrorImage.makePath(cx, cy, size * wh / 2, type);

            // Find bounding rectangle
            RectF aabb = new RectF();
            diamond.computeBounds(aabb, true);
            // Only px, py move the mask; pxspin and pyspin move the image inside it.
            aabb.offset(px, py);

            if (aabb.width() != 0 && aabb.height() != 0) {
                // Clamp zoom to just exceed the drawn mask
                float scaleMin = Math.max(aabb.width() / w, (aabb.height() / h));
                if (scalePart < scaleMin) {
                    scalePart = scaleMin;
                }

                // Check that scaled image is still within mask, increasing spin amount if necessary
                float l = cx - cx * scalePart + pxspin;
                if (l > aabb.left) {
                    pxspin += aabb.left - l;
                }
                float r = cx + cx * scalePart + pxspin;
                if (r < aabb.right) {
                    pxspin += aabb.right - r;
                }
                float t = cy - cy * scalePart + pyspin;
                if (t > aabb.top) {
                    pyspin += aabb.top - t;
                }
                float b = cy + cy * scalePart + pyspin;
                if (b < aabb.bottom) {
                    pyspin += aabb.bottom - b;
                }
            }

            Canvas mc = new Canvas(maskLayer);

            // Clear last mask
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mc.drawRect(0, 0, w, h, paint);

            // Draw path into mask
            paint.setXfermode(null);
            paint.setColor(Color.WHITE);
            drawMask(mc, px, py, diamond, paint);

            if (shadow > 0) {
                Paint pshadow = new Paint();
                // The blur radius grows with the shape size and the shorter frame side; shadow 5
                // on 1000x800 at size 0.75 gives 5 / 500 * 800 * 0.75 = 6 px. The shape itself is
                // filled in the paint's default black and then covered by the masked image, so
                // only the blur around it stays visible.
                pshadow.setShadowLayer(shadow / 500 * Math.min(w, h) * size, 0, 0, Color.BLACK);
                drawMask(c, px, py, diamond, pshadow);
            }
            drawImage(c, source, imageLayer, pxspin, pyspin, scalePart, maskLayer, paint);
        }

        // Both helper bitmaps are released here and can't be drawn with after eval returns.
        imageLayer.recycle();
        maskLayer.recycle();

        return output;
    }

    /**
     * Scales the bitmap about its own center and then shifts it by the insets; with zoom 1 and
     * zero insets it is a plain copy at the origin.
     */
    public void drawImage(Canvas c, Bitmap image, float xInset, float yInset, float zoom, Paint paint) {
        int w = image.getWidth();
        int h = image.getHeight();

        Matrix matrix = new Matrix();
        matrix.postTranslate(-w / 2, -h / 2);
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(w / 2, h / 2);
        matrix.postTranslate(xInset, yInset);
        c.drawBitmap(image, matrix, paint);
    }

    /**
     * Uses the same transform but centered on the canvas size. The copy is drawn into imageLayer,
     * DST_IN keeps it only where maskLayer has alpha, and the result goes onto c after the
     * Xfermode is reset.
     */
    public void drawImage(Canvas c, Bitmap image, Bitmap imageLayer, float xInset, float yInset, float zoom, Bitmap maskLayer, Paint paint) {
        int w = c.getWidth();
        int h = c.getHeight();

        Matrix matrix = new Matrix();
        matrix.postTranslate(-w / 2, -h / 2);
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(w / 2, h / 2);
        matrix.postTranslate(xInset, yInset);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Canvas mc2 = new Canvas(imageLayer);
        mc2.drawBitmap(image, matrix, null);
        mc2.drawBitmap(maskLayer, 0, 0, paint);

        paint.setXfermode(null);
        c.drawBitmap(imageLayer, 0, 0, paint);
    }

    public void drawMask(Canvas c, float tx, float ty, Path mask, Paint paint) {
        // save and restore keep the translation from carrying over into later draws on the same
        // canvas.
        c.save();
        c.translate(tx, ty);
        c.drawPath(mask, paint);
        c.restore();
    }

    @Override
    public Filter copy() {
        Filter f = new ConcentricTransformImage();
        copyChildren(f);
        return f;
    }
}
