/*
 * Draws the source twice into one bitmap of the input's size, once per part, each time through its
 * own matrix and clip. eval reads the args with their defaults, computes the split point and the
 * two part rectangles, and takes a writable bitmap for sha1 from the context. It then clears that
 * bitmap and calls drawPart for each part.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravotec.paplib.engine.Task;

import java.util.HashMap;

/**
 * Splits the frame in two parts, side by side (orientation true, a horizontal mirror) or one above
 * the other (orientation false, a vertical mirror), and shows the source in each part. By default
 * the second part is flipped across the split, so it is the reflection of the first; flip_x1,
 * flip_y1, flip_x2 and flip_y2 set each part's flips explicitly. aspect_ratio is the size of the
 * first part to the second (1 splits in the middle). In each part the source covers the part,
 * centred, then is zoomed by scale and moved by offset_x and offset_y (fractions of the width).
 */
public class MirrorImage extends ImageTransform {

    public static final String TAG = MirrorImage.class.toString();

    public MirrorImage() {
    }

    public static MirrorImage create(Filter source, float aspectRatio, boolean orientation) {
        MirrorImage mirror = new MirrorImage();
        mirror.setArg(SOURCE, source);
        mirror.setArg(ASPECT_RATIO, aspectRatio);
        mirror.setArg(ORIENTATION, orientation);
        return mirror;
    }

    @Override
    public String getName() {
        return "mirror";
    }

    @Override
    public Filter copy() {
        MirrorImage copy = new MirrorImage();
        copyChildren(copy);
        return copy;
    }

    @Override
    public Bitmap eval(Task task, Bitmap in, float ratioWidth, float ratioHeight, HashMap<String, Value> args, String sha1,
                       EvalContext evalContext) throws EvalException {
        int w = in.getWidth();
        int h = in.getHeight();

        boolean horizontal = getBoolean(ORIENTATION, args, true);
        float aspectRatio = getFloat(ASPECT_RATIO, args, 1.0f);
        float offX = getFloat(OFFSETX, args, 0.0f) * w;
        // Both offsets are scaled by the width, so equal fractions move the source the same number
        // of pixels on either axis.
        float offY = getFloat(OFFSETY, args, 0.0f) * w;
        float scale = getFloat(SCALE, args, 1.0f);
        boolean flipX1 = getBoolean(FLIPX1, args, false);
        boolean flipY1 = getBoolean(FLIPY1, args, false);
        // By default only part 2 flips, across the split: in x for a side-by-side split, in y for
        // a stacked one.
        boolean flipX2 = getBoolean(FLIPX2, args, horizontal);
        boolean flipY2 = getBoolean(FLIPY2, args, !horizontal);

        // the first part takes aspectRatio / (1 + aspectRatio) of the frame along the split axis
        float split = (horizontal ? w : h) * aspectRatio / (1.0f + aspectRatio);
        // Example: w = 1000 and aspect_ratio 3 give split = 750, so part 1 is 750 wide and part 2
        // is 250; aspect_ratio 0 makes part 1 empty.
        RectF part1 = horizontal ? new RectF(0, 0, split, h) : new RectF(0, 0, w, split);
        RectF part2 = horizontal ? new RectF(split, 0, w, h) : new RectF(0, split, w, h);

        Bitmap result = evalContext.getWritableBitmap(sha1, w, h);
        Canvas canvas = new Canvas(result);
        // The writable bitmap can come back from the cache holding an earlier result, so it is
        // cleared to transparent before drawing.
        canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        drawPart(canvas, in, part1, scale, offX, offY, flipX1, flipY1, paint);
        drawPart(canvas, in, part2, scale, offX, offY, flipX2, flipY2, paint);

        return result;
    }

    /**
     * Draws the source into the part, clipped to it. The flips act about the part's centre after
     * the zoom and the move, so a flipped part shows the same content as an unflipped one, turned
     * over.
     */
    protected void drawPart(Canvas canvas, Bitmap image, RectF part, float scale, float offX, float offY,
                            boolean flipX, boolean flipY, Paint paint) {
        // An empty part, as with aspect_ratio 0, is skipped.
        if (part.width() <= 0 || part.height() <= 0) {
            return;
        }
        float cx = part.centerX();
        float cy = part.centerY();
        Matrix matrix = new Matrix();
        // The base matrix makes the source cover the part, centred, before it is moved to the
        // part's corner.
        applyCenteredOverfit(matrix, part.width(), part.height(), image.getWidth(), image.getHeight());
        matrix.postTranslate(part.left, part.top);
        matrix.postScale(scale, scale, cx, cy);
        matrix.postTranslate(offX, offY);
        // Because the flip comes last and pivots on the part's centre, a part flipped in x sees
        // offset_x reversed. With the split at 500 of 1000 px, cx = 750, and a point moved to 760
        // lands at 740.
        matrix.postScale(flipX ? -1 : 1, flipY ? -1 : 1, cx, cy);

        canvas.save();
        // The clip keeps the overfilled source inside its part; the restore drops the clip before
        // the next part is drawn.
        canvas.clipRect(part);
        canvas.drawBitmap(image, matrix, paint);
        canvas.restore();
    }
}
