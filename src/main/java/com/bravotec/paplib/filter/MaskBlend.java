/*
 * Transform that composes source and source2 through a mask image. source2 and the mask are both
 * scaled to cover the source's size and centred on it. The mask becomes a grayscale bitmap and an
 * inverted grayscale bitmap. source2 is multiplied into one of them, source into the other, and
 * the second is then added onto the first. invert_area swaps which of the two grayscale bitmaps
 * holds source2.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Bitmaps;

import java.util.HashMap;

/*
    Blends two images via a mask image; source2 and the mask are scaled to cover the source.

    blend types known to blendTypeToInt:
        NORMAL
        ADD
        MUL
        SUB
        LIGHTEN
        DARKEN
        INTENSITY BLEND
 */
public class MaskBlend extends ImageTransform {
    public static final String TAG = MaskBlend.class.toString();

    public static final String NORMAL = "NORMAL";
    public static final String ADD = "ADD";
    public static final String MUL = "MUL";
    public static final String SUB = "SUB";
    public static final String LIGHTEN = "LIGHTEN";
    public static final String DARKEN = "DARKEN";
    public static final String INTENSITY = "INTENSITY_BLEND";

    protected static final int NORMAL_MODE = 1;
    protected static final int ADD_MODE = 2;
    protected static final int MUL_MODE = 3;
    protected static final int SUB_MODE = 4;
    protected static final int LIGHTEN_MODE = 5;
    protected static final int DARKEN_MODE = 6;
    protected static final int INTENSITY_MODE = 101;


    /**
     * Same as the full form with invert_area false.
     */
    public static MaskBlend create(Filter top, Filter bottom, Filter mask) {
        return create(top, bottom, mask, false);
    }

    /**
     * top becomes "source", which fixes the result size. bottom is scaled to cover it. blend_type
     * is always set to NORMAL.
     */
    public static MaskBlend create(Filter top, Filter bottom, Filter mask, boolean inverted) {
        MaskBlend mb = new MaskBlend();
        mb.setArg("source", top);
        mb.setArg("source2", bottom);
        mb.setArg("source mask", mask);
        mb.setArg("invert_area", inverted);
        mb.setArg("blend_type", NORMAL);
        return mb;
    }

    /**
     * Returns 0 for null or unknown names. NORMAL to DARKEN map to 1 through 6, and
     * INTENSITY_BLEND maps to 101.
     */
    public static final int blendTypeToInt(String type) {
        if (NORMAL.equals(type)) return NORMAL_MODE;
        if (ADD.equals(type)) return ADD_MODE;
        if (MUL.equals(type)) return MUL_MODE;
        if (SUB.equals(type)) return SUB_MODE;
        if (LIGHTEN.equals(type)) return LIGHTEN_MODE;
        if (DARKEN.equals(type)) return DARKEN_MODE;
        if (INTENSITY.equals(type)) return INTENSITY_MODE;
        return 0;
    }

    @Override
    public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight, HashMap<String, Value> children, String sha1ChildTypes, EvalContext evalContext) throws EvalException {
        // Both default to null, but their sizes are read below, so both arguments must be present.
        Bitmap source2 = getBitmap("source2", children, null);
        Bitmap sourceMask = getBitmap("source mask", children, null);
        boolean invertArea = getBoolean("invert_area", children, false);
        String blendingType = getString("blend_type", children, NORMAL);
        System.nanoTime();

        int result_width = source.getWidth();
        int result_height = source.getHeight();

        // scale source2 and the mask so they cover the result, centred
        Matrix foreground1 = new Matrix();
        // The offsets use integer division, so a width of 101 shifts by -50. For a result of
        // 800x600 and a source2 of 400x400, scale1 is max(2, 1.5) = 2, giving 800x800 with 100
        // pixels cropped top and bottom.
        foreground1.postTranslate(-source2.getWidth() / 2, -source2.getHeight() / 2);
        float scale1 = Math.max((float) result_width / source2.getWidth(), (float) result_height / source2.getHeight());
        foreground1.postScale(scale1, scale1);
        foreground1.postTranslate(result_width / 2, result_height / 2);
        Matrix mask = new Matrix();
        mask.postTranslate(-sourceMask.getWidth() / 2, -sourceMask.getHeight() / 2);
        float scale2 = Math.max((float) result_width / sourceMask.getWidth(), (float) result_height / sourceMask.getHeight());
        mask.postScale(scale2, scale2);
        mask.postTranslate(result_width / 2, result_height / 2);

        // Both grayscale bitmaps are result-sized and drawn with the same mask matrix, so their
        // pixels line up with source.
        Bitmap grayMask = Bitmaps.toGrayscale(sourceMask, result_width, result_height, mask);
        Bitmap invertedGrayMask = Bitmaps.toInvertedGrayscale(sourceMask, result_width, result_height, mask);

        Bitmap result;
        Bitmap maskRegion1;
        Bitmap maskRegion2;
        if (invertArea) {
            maskRegion1 = invertedGrayMask;
            maskRegion2 = grayMask;
        } else {
            maskRegion1 = grayMask;
            maskRegion2 = invertedGrayMask;
        }
        // result is the same object as maskRegion1, so drawing into maskCanvas changes the bitmap
        // that is returned.
        result = maskRegion1;
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // MULTIPLY scales each drawn pixel by the gray already there. White keeps the image and
        // black removes it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        Canvas maskCanvas = new Canvas(maskRegion1);
        Canvas notMaskCanvas = new Canvas(maskRegion2);
        maskCanvas.drawBitmap(source2, foreground1, paint);
        // source is drawn unscaled at the origin because it already has the result size.
        notMaskCanvas.drawBitmap(source, 0.0f, 0.0f, paint);
        // PorterDuff.Mode.ADD exists only from API 11. On older systems the last draw still uses
        // MULTIPLY.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        }
        // Per channel, the result is source2 × region1 + source × region2. For example, region1
        // 0.25 and region2 0.75 give a quarter source2 and three quarters source.
        maskCanvas.drawBitmap(maskRegion2, 0.0f, 0.0f, paint);

        return result;
    }

    @Override
    public Filter copy() {
        MaskBlend b = new MaskBlend();
        copyChildren(b);
        return b;
    }

    @Override
    public String getName() {
        return "mask_blend";
    }
}
