/*
 * Composites a picture with a second, transformed copy of itself that shows only inside a centred
 * shape. eval draws the input once as a full background, which may be scaled, flipped and shifted.
 * It then builds a white mask of the shape, optionally paints a blurred shadow of the shape onto
 * the result, and draws the second copy through the mask. makePath builds the shape used by both
 * eval and validateArgs. validateArgs rebuilds the same geometry from preliminary arguments and
 * rewrites scale and offset arguments so the two copies cover the areas they must.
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
import com.bravotec.util.Paths;

import java.util.HashMap;

public class CutoutMirrorImage extends ImageTransform
{
    public static final String TAG = CutoutMirrorImage.class.toString();

    /**
     * Keys matched by the switch in makePath; any other string leaves the path empty, so the
     * second copy draws nothing and validateArgs returns false.
     */
    public static final String RECTANGLE = "RECTANGLE";
    public static final String DIAMOND = "DIAMOND";
    public static final String CIRCLE = "CIRCLE";
    public static final String HEXAGON = "HEXAGON";
    public static final String TRIANGLE = "TRIANGLE";
    public static final String HEART = "HEART";
    public static final String SUN = "SUN";
    public static final String STAR4 = "STAR4";
    public static final String STAR5 = "STAR5";
    public static final String STAR6 = "STAR6";
    public static final String PENTAGON = "PENTAGON";

    public CutoutMirrorImage()
    {
    }

    @Override
    public String getName()
    {
        return "cutout_mirror";
    }

    @Override
    public Filter copy()
    {
        CutoutMirrorImage copy = new CutoutMirrorImage();

        copyChildren(copy);

        return copy;
    }

    @Override
    public Bitmap eval(Task task, Bitmap in, float ratioWidth, float ratioHeight, HashMap<String, Value> children, String SHA1,
                       EvalContext evalContext) throws EvalException
    {
        int w = in.getWidth();
        int h = in.getHeight();

        String shape = getString("type", children, DIAMOND);
        boolean flipX1 = getBoolean("flip_x1", children, false);
        boolean flipY1 = getBoolean("flip_y1", children, false);
        boolean flipX2 = getBoolean("flip_x2", children, false);
        boolean flipY2 = getBoolean("flip_y2", children, false);
        // Offsets arrive as fractions and are turned into pixels by multiplying with the width on
        // both axes, so y1 = 0.1 on a 400x300 image gives 40 px.
        float x1 = w * getFloat("x1", children, 0.0f);
        float y1 = w * getFloat("y1", children, 0.0f);
        float x2 = w * getFloat("x2", children, 0.0f);
        float y2 = w * getFloat("y2", children, 0.0f);
        float s1 = getFloat("scale1", children, 1.0f);
        float s2 = getFloat("scale2", children, 1.0f);
        float shadow = getFloat("shadow", children, 0.0f);
        // Size is a fraction of the shorter side; with 400x300 and 0.75, the shape radius below is
        // 300 * 0.75 / 2 = 112.5 px, a 225 px span.
        float size = getFloat("size", children, 0.75f);
        float offX = getFloat("offset_x", children, 0.0f) * w;
        float offY = getFloat("offset_y", children, 0.0f) * w;
        float lenS = Math.min(w, h);

        // The path is centred on the image, using integer halves of w and h; the offset is added
        // later in drawMask and validateArgs, so the path itself stays centred.
        Path path1 = makePath(w / 2, h / 2, lenS * size / 2, shape);

        //  draw image 1
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // The first copy is drawn unmasked over the whole result; validateArgs keeps scale1 at
        // least 1 and moves x1/y1 so this copy covers the canvas.
        drawImage(canvas, in, x1, y1, s1, flipX1, flipY1, paint);

        //  draw first mask
        Bitmap maskImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(maskImage);
        // Clearing every pixel leaves the mask transparent everywhere except where the shape is
        // drawn next.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(0, 0, w, h, paint);
        // The xfermode is dropped so the white shape is painted normally; the same paint is reused
        // for the second copy.
        paint.setXfermode(null);
        paint.setColor(Color.WHITE);

        drawMask(canvas, offX, offY, path1, paint);

        //  draw shadow if present
        if (shadow != 0)
        {
            // Blur radius grows with the shape size: shadow 10 on a 300 px short side with size
            // 0.75 gives 10 / 500 * 300 * 0.75 = 4.5 px.
            Paint shadowPaint = new Paint();
            shadowPaint.setShadowLayer(shadow / 500 * Math.min(w, h) * size, 0, 0, Color.BLACK);

            // The filled shape and its blur go onto the result before the second copy, which then
            // covers the inside of the shape, so only the blur spreading past the outline stays
            // visible.
            drawMask(canvas = new Canvas(result), offX, offY, path1, shadowPaint);
        }

        //  draw image 2
        drawImage(canvas = new Canvas(result), in, x2, y2, s2, flipX2, flipY2, maskImage, paint);

        return result;
    }

    /**
     * x and y give the centre, and size is the half extent or radius. All points are in the
     * coordinates later used by drawMask.
     */
    public static Path makePath(float x, float y, float size, String shape)
    {
        Path path = new Path();

        switch (shape)
        {
        case CIRCLE:
            path.addCircle(x, y, size, Path.Direction.CW);
            path.close();

            break;

        case RECTANGLE:
            path.addRect(x - size, y - size, x + size, y + size, Path.Direction.CW);

        case DIAMOND:
            path.moveTo(x - size, y);
            path.lineTo(x, y - size);
            path.lineTo(x + size, y);
            path.lineTo(x, y + size);
            path.close();

            break;

        case HEXAGON:
            Paths.makeRegularPolygon(path, 6, x, y,  size, 0);
            break;

        case TRIANGLE:
            Paths.makeRegularPolygon(path, 3, x, y,  size, 0);
            break;

        case HEART:
            // The heart's control points are scaled from half the size, so the tip sits at y +
            // size and the lobes reach y - size.
            float s = size / 2;

            path.moveTo(x,          y + size);
            path.cubicTo(x - (1.25f * s), y + (1 * s), x - size, y + (.5f * s), x - size,        y + (-.37f * s));
            path.cubicTo(x - size,        y - size, x,                y - size,                x,        y + (-.37f * s));
            path.cubicTo(x,                 y - size, x + size,        y - size,                x + size,        y + (-.37f * s));
            path.cubicTo(x + size,        y + (.5f * s), x + (1.25f * s), y + (1 * s),                x,        y + size);

            path.close();

            break;

        case SUN:
            // The inner to outer radius ratio chooses the look: 0.93 with 24 points gives a
            // shallow saw-tooth edge, while the lower ratios for the stars give deep points.
            Paths.makeStarPath(path, 24, x, y, size * .93f, size, 0);
            break;

        case STAR4:
            Paths.makeStarPath(path, 4, x, y, size * 0.41f, size, 0);
            break;

        case STAR5:
            Paths.makeStarPath(path, 5, x, y, size * 0.45f, size, 0);
            break;

        case STAR6:
            Paths.makeStarPath(path, 6, x, y, size * 0.6f, size, 0);
            break;

        case PENTAGON:
            Paths.makeRegularPolygon(path, 5, x, y, size, 0);
            break;
        }
        return path;
    }

    /**
     * Post operations apply in order: move the image centre to the origin, scale, where a negative
     * factor mirrors about that centre, move back, then shift by dx and dy. For w = 400 and scale
     * 1.2 the left edge lands at 200 - 240 + dx = dx - 40.
     */
    public void drawImage(Canvas canvas, Bitmap image, float dx, float dy, float scale,
                          boolean flipX, boolean flipY, Paint paint)
    {
        int w = image.getWidth();
        int h = image.getHeight();

        Matrix matrix = new Matrix();

        //  center and flip, applying scale afterwards
        matrix.postTranslate(-w / 2, -h / 2);
        matrix.postScale(flipX ? -scale : scale, flipY ? -scale : scale);
        matrix.postTranslate(w / 2, h / 2);

        //  apply x-y translation
        matrix.postTranslate(dx, dy);

        canvas.drawBitmap(image, matrix, paint);
    }


    /**
     * Unlike the variant above, the centre comes from the canvas size. The image is transformed
     * onto a temporary canvas-sized bitmap, then the mask is drawn over it with DST_IN. This keeps
     * image pixels only where the mask is opaque, scaled by the mask's alpha.
     */
    public void drawImage(Canvas canvas, Bitmap image, float dx, float dy, float scale,
                          boolean flipX, boolean flipY, Bitmap mask, Paint paint)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        Matrix matrix = new Matrix();

        //  center and flip, applying scale afterwards
        matrix.postTranslate(-w / 2, -h / 2);
        matrix.postScale(flipX ? -scale : scale, flipY ? -scale : scale);
        matrix.postTranslate(w / 2, h / 2);

        //  apply x-y translation
        matrix.postTranslate(dx, dy);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap scaledImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas scaledCanvas = new Canvas(scaledImage);
        // This draw uses no paint, so the shared paint's flags and xfermode do not affect it.
        scaledCanvas.drawBitmap(image, matrix, null);

        scaledCanvas.drawBitmap(mask, 0, 0, paint);
        // The xfermode is cleared before the final draw so the masked bitmap is composited over
        // the canvas normally. The caller's paint is left with no xfermode.
        paint.setXfermode(null);

        canvas.drawBitmap(scaledImage, 0, 0, paint);

        // The temporary bitmap is local to this method and its pixels are already drawn onto the
        // canvas.
        scaledImage.recycle();
    }

    public void drawMask(Canvas canvas, float offX, float offY, Path path, Paint paint)
    {
        // save and restore limit the translation to this one draw, so later draws on the same
        // canvas are not shifted.
        canvas.save();
        canvas.translate(offX, offY);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Reads the same arguments as eval, but from preliminary values, and returns true when any
     * argument was rewritten.
     */
    @Override
    public boolean validateArgs(int w, int h, int maxBitmapSize, HashMap<String, PreValue> argValues)
    {
        String shape = getPreValue(String.class, "type", argValues, DIAMOND);

        boolean flipX1 = getPreValue(Boolean.class, "flip_x1", argValues, false);
        boolean flipY1 = getPreValue(Boolean.class, "flip_y1", argValues, false);
        boolean flipX2 = getPreValue(Boolean.class, "flip_x2", argValues, false);
        boolean flipY2 = getPreValue(Boolean.class, "flip_y2", argValues, false);
        float x1 = w * getPreValue(Float.class, "x1", argValues, 0.0f);
        float y1 = w * getPreValue(Float.class, "y1", argValues, 0.0f);
        float x2 = w * getPreValue(Float.class, "x2", argValues, 0.0f);
        float y2 = w * getPreValue(Float.class, "y2", argValues, 0.0f);
        float s1 = getPreValue(Float.class, "scale1", argValues, 1.0f);
        float s2 = getPreValue(Float.class, "scale2", argValues, 1.0f);
        float shadow = getPreValue(Float.class, "shadow", argValues, 0.0f);
        float size = getPreValue(Float.class, "size", argValues, 0.75f);
        float offX = getPreValue(Float.class, "offset_x", argValues, 0.0f) * w;
        float offY = getPreValue(Float.class, "offset_y", argValues, 0.0f) * w;
        float lenS = Math.min(w, h);

        Path path1 = makePath(w / 2, h / 2, lenS * size / 2, shape);

        //  check:   all of the shape must be covered with image(s)
        RectF bounds = new RectF();
        boolean modified = false;

        // The exact bounds of the path are shifted by the same offset that drawMask applies,
        // giving the region the second copy must cover.
        path1.computeBounds(bounds, true);
        bounds.offset(offX, offY);

        if (bounds.width() == 0 || bounds.height() == 0)
            return false;   //  degenerate shape

        // The second copy spans w * s2 by h * s2, so s2 must reach the larger ratio. For a 400x300
        // image with size 0.75, the diamond bounds are 225 x 225, so rw = 0.5625, rh = 0.75 and
        // minScale2 = 0.75.
        float rw = bounds.width() / w;
        float rh = bounds.height() / h;

        //  scale is needed to cover the shape
        float minScale2 = Math.max(rw, rh);

        if (s2 < minScale2)
        {
            setArg("scale2", new Constant(minScale2), "SILENT");
            s2 = minScale2;
            modified = true;
        }

        // The left edge follows the matrix in drawImage: centre minus scaled half-width plus
        // offset. For w = 400, s2 = 0.75 and x2 = 0 this gives 50, which is left of a centred
        // diamond's 87.5, so nothing changes.
        float sxLeft = w / 2 + (-w / 2) * s2 + x2;

        if (sxLeft > bounds.left)
        {
            x2 += bounds.left - sxLeft;
            // Written back divided by the width, the unit eval multiplies by.
            setArg("x2", new Constant(x2 / w), "SILENT");
            modified = true;
        }

        // Uses the x2 already corrected by the left check, so both edges are judged on the final
        // position.
        float sxRight = w / 2 + (w / 2) * s2 + x2;

        if (sxRight < bounds.right)
        {
            x2 += bounds.right - sxRight;
            setArg("x2", new Constant(x2 / w), "SILENT");
            modified = true;
        }

        float syTop = h / 2 + (-h / 2) * s2 + y2;

        if (syTop > bounds.top)
        {
            y2 += bounds.top - syTop;
            // Divided by the width, not the height, to match eval's conversion of y2.
            setArg("y2", new Constant(y2 / w), "SILENT");
            modified = true;
        }

        float syBottom = h / 2 + (h / 2) * s2 + y2;

        if (syBottom < bounds.bottom)
        {
            y2 += bounds.bottom - syBottom;
            setArg("y2", new Constant(y2 / w), "SILENT");
            modified = true;
        }

        // With scale 1 and zero offsets the first copy covers the canvas exactly; smaller scales
        // cannot.
        if (s1 < 1.0f)
        {
            setArg("scale1", new Constant(1.0f), "SILENT");
            modified = true;

            //  use 1.0 from here
            s1 = 1.0f;
        }

        // The same edge checks as for the second copy, but against the whole canvas. For w = 400,
        // s1 = 1.2 and x1 = 60, the left edge is 200 - 240 + 60 = 20 > 0, so x1 becomes 40 and 0.1
        // is stored.
        sxLeft = w / 2 + (-w / 2) * s1 + x1;

        if (sxLeft > 0)
        {
            x1 += -sxLeft;
            setArg("x1", new Constant(x1 / w), "SILENT");
            modified = true;
        }

        sxRight = w / 2 + (w / 2) * s1 + x1;

        if (sxRight < w)
        {
            x1 += w - sxRight;
            setArg("x1", new Constant(x1 / w), "SILENT");
            modified = true;
        }

        syTop = h / 2 + (-h / 2) * s1 + y1;

        if (syTop > 0)
        {
            y1 += -syTop;
            setArg("y1", new Constant(y1 / w), "SILENT");
            modified = true;
        }

        syBottom = h / 2 + (h / 2) * s1 + y1;

        if (syBottom < h)
        {
            y1 += h - syBottom;
            setArg("y1", new Constant(y1 / w), "SILENT");
            modified = true;
        }

        return modified;
    }
}
