/*
 * Builds small preview crops whose shape follows a requested aspect ratio, caching them by source
 * and size. getPreviewCrop sizes the crop from maxN and width×height and clamps it to the source.
 * It then looks up a PreviewCropKey in a FixedSizeCache created with size 10, whose newElement
 * makes the crop with Bitmaps.getInterestingCrop on a miss. A null source, or one under 3 pixels
 * on a side, is replaced by a gradient drawable decoded in the constructor.
 */
package com.bravotec.paplib.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravotec.paplib.R;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.FixedSizeCache;
import com.bravotec.util.Log;

public class PreviewCropper {
    public final static String TAG = PreviewCropper.class.toString();

    protected FixedSizeCache<PreviewCropKey, Bitmap> previewCropCache = new FixedSizeCache<PreviewCropKey, Bitmap>(10) {
        @Override
        public Bitmap newElement(PreviewCropKey key) {
            Log.d(TAG, "///////////// PREVIEW CROP: " + key.bitmap + " " + key.width + " " + key.height);
            return Bitmaps.getInterestingCrop(key.bitmap, key.width, key.height);
        }
    };

    protected Bitmap defaultBitmap;

    public PreviewCropper(Context context) {
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.color_gradient);
    }

    public Bitmap getPreviewCrop(Bitmap bitmap, int maxN, int width, int height) {
        // maxN goes to the longer side and the other side is scaled to keep the ratio: maxN 100
        // with 400×300 gives 100×75, and with 300×400 gives 75×100; a square gives 100×100.
        int newWidth = (width >= height) ? maxN : (int) ((float) (maxN * width) / height);
        int newHeight = (width >= height) ? (int) ((float) (maxN * height) / width) : maxN;
        if (bitmap == null) return getPreviewCrop(defaultBitmap, maxN, width, height);
        // Never larger than the source and never under 3: a 60×40 source with target 100×75 yields
        // 60×40, and a source 2 pixels wide gives 3, which the next check sends to the default
        // bitmap.
        newWidth = Math.max(3, Math.min(bitmap.getWidth(), newWidth));
        newHeight = Math.max(3, Math.min(bitmap.getHeight(), newHeight));
        if (bitmap.getWidth() < newWidth || bitmap.getHeight() < newHeight || newWidth == 0 || newHeight == 0) {
            return getPreviewCrop(defaultBitmap, maxN, width, height);
        }
        // The same bitmap at the same clamped size maps to an equal key, so repeat calls can reuse
        // the cached crop.
        PreviewCropKey previewCropKey = new PreviewCropKey(bitmap, newWidth, newHeight);
        Bitmap crop = previewCropCache.get(previewCropKey);
        return crop;
    }

    public static class PreviewCropKey {
        Bitmap bitmap;
        int width;
        int height;

        public PreviewCropKey(Bitmap bitmap, int width, int height) {
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }

        /**
         * Combines the same three fields that equals compares, so equal keys hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((bitmap == null) ? 0 : bitmap.hashCode());
            result = prime * result + height;
            result = prime * result + width;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            PreviewCropKey other = (PreviewCropKey) obj;
            if (bitmap == null) {
                if (other.bitmap != null)
                    return false;
            } else if (!bitmap.equals(other.bitmap))
                return false;
            if (height != other.height)
                return false;
            if (width != other.width)
                return false;
            return true;
        }
    }
}
