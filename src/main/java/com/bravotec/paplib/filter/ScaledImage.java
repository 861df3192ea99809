/*
 * Builds a filter that resizes its source bitmap; the factory used decides which args are set, and
 * eval picks the scaling path from them. Mode MAX_ROUND_UPSCALE takes priority and upscales by the
 * largest whole factor that stays within the context's maximum pixel count. Otherwise a pixel
 * count or resolution sets a total pixel count. Otherwise an explicit width and height are used,
 * defaulting to the bitmap's own size.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Log;

import java.util.HashMap;

/** Scales the image to a given size.
 *
 */
public class ScaledImage extends ImageTransform {
    public static final String TAG = ScaledImage.class.toString();
    public static final String DEFAULT             = "DEFAULT";
    public static final String MAX_ROUND_UPSCALE   = "MAX_ROUND_UPSCALE";

    /**
     * Sets a target total pixel count, which eval caps at context.maxBitmapSize.
     */
    public static ScaledImage create(Filter source, int pixelCount) {
        ScaledImage cr = new ScaledImage();
        cr.setArg("source", source);
        cr.setArg("pixel_count", pixelCount);
        return cr;
    }

    /**
     * eval squares the resolution into a pixel count, e.g. 512 gives 262144 pixels.
     */
    public static ScaledImage createResolutionScaling(Filter source, int resolution) {
        ScaledImage cr = new ScaledImage();
        cr.setArg("source", source);
        cr.setArg("resolution", resolution);
        return cr;
    }

    public static ScaledImage create(Filter source, int size_x, int size_y) {
        ScaledImage cr = new ScaledImage();
        cr.setArg("source", source);
        cr.setArg("size_x", size_x);
        cr.setArg("size_y", size_y);
        return cr;
    }
    /**
     * Only the mode is stored; the upscale factor is worked out per bitmap in eval.
     */
    public static Filter createMaxRoundUpscale(Filter source) {
        ScaledImage cr = new ScaledImage();
        cr.setArg("source", source);
        cr.setArg("mode", MAX_ROUND_UPSCALE);
        return cr;
    }
    @Override
    public Bitmap eval(Task task, Bitmap bitmap, float ratioWidth, float ratioHeight, HashMap<String, Value> args, String SHA1, EvalContext context) throws EvalException {
        int pixel_count = getInt("pixel_count", args, 0);
        int resolution = getInt("resolution", args, 0);
        int size_x = getInt("size_x", args, bitmap.getWidth());
        int size_y = getInt("size_y", args, bitmap.getHeight());
        String mode = getString("mode", args, DEFAULT);

        // The mode is checked first, so it overrides any pixel_count, resolution or size args.
        if (TextUtils.equals(MAX_ROUND_UPSCALE, mode)) {
            int size = bitmap.getWidth()*bitmap.getHeight();
            if (size != 0 && context.maxBitmapSize > 0) {
                int scale = 1;
                // falls back to the maximum size when even scale 1 does not fit
                size_x = context.maxBitmapSize;
                int nextBestSize = size;
                // Stops at the first square factor whose pixel count exceeds the maximum, and
                // size_x keeps the previous count, which fits. E.g. 100 pixels with a maximum of
                // 1000 passes through 100, 400 and 900, stops at 1600, and gives size_x=900 and a
                // factor of 3.
                while (nextBestSize <= context.maxBitmapSize) {
                    scale += 1;
                    size_x = nextBestSize;
                    nextBestSize = scale * scale * size;
                }
                Log.d(TAG, ">>>>>>>>>>>>>>>> upscaling to scale=" + (scale-1) + " pixelCount=" + size_x);
                // size_x is a total pixel count here, not a width; nearest-neighbour scaling keeps
                // hard pixel edges in the upscale.
                return Bitmaps.scaleNN(bitmap, size_x);
            } else {
                // An empty bitmap or a maximum of 0 or less leaves the input unchanged.
                return bitmap;
            }
        } else if (pixel_count > 0 || resolution > 0) {
            // Resolution wins over pixel_count when both are set.
            if (resolution > 0) {
                pixel_count = resolution * resolution;
            }
            return Bitmaps.scale(bitmap, Math.min(pixel_count, context.maxBitmapSize));
        } else {
            // With neither size arg set, size_x and size_y fall back to the bitmap's own
            // dimensions.
            return Bitmaps.scale(bitmap, size_x, size_y, context.maxBitmapSize);
        }
    }

    @Override
    public Filter copy() {
        ScaledImage n = new ScaledImage();
        copyChildren(n);
        return n;
    }

    @Override
    public String getName() {
        return "scaled";
    }

    @Override
    public boolean isBlendable() {
        return true;
    }

    @Override
    public boolean selfReports() {
        return false;
    }


}
