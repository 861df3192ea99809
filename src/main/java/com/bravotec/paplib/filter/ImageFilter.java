/*
 * Base for picture filters, holding shared PorterDuff Paints for subclasses to draw with and the
 * two cache keys that tagLastSHA1 records.
 */
package com.bravotec.paplib.filter;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A filter whose value is a picture (Bitmap or ScaledBitmap). It remembers the cache keys of its
 * last full-size and last preview results, so that the next evaluation can take that bitmap back
 * from the cache and draw into it (EvalContext.getWritableBitmap).
 */
public abstract class ImageFilter extends Filter {

    /** Plain drawing (source over). */
    public static final Paint PAINT_NORMAL = new Paint();
    /** Replaces the destination pixels, alpha included. */
    public static final Paint PAINT_SRC = makePaint(PorterDuff.Mode.SRC);
    /**
     * These Paints are static and shared by every filter, so changing the settings of one changes
     * it for all.
     */
    public static final Paint PAINT_MULTIPLY = makePaint(PorterDuff.Mode.MULTIPLY);
    public static final Paint PAINT_ADD = makePaint(PorterDuff.Mode.ADD);
    /** Removes the destination where the drawn pixels are opaque. */
    public static final Paint PAINT_DST_OUT = makePaint(PorterDuff.Mode.DST_OUT);

    /**
     * Each call returns a new Paint whose transfer mode is the given PorterDuff mode.
     */
    protected static Paint makePaint(PorterDuff.Mode mode) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(mode));
        return paint;
    }

    /** Cache key of the last full-size result. */
    protected String lastEvaluatedSHA1 = null;

    /** Cache key of the last preview (size-capped) result. */
    protected String lastPreviewSHA1 = null;

    /**
     * Records the key under which the result just computed was cached, as a preview or a
     * full-size result according to the context.
     */
    public void tagLastSHA1(EvalContext evalContext, String sha1) {
        // Keeping the two keys apart stops a preview run from replacing the key of the full-size
        // result, and the other way round.
        if (evalContext.preview) {
            lastPreviewSHA1 = sha1;
        } else {
            lastEvaluatedSHA1 = sha1;
        }
    }
}
