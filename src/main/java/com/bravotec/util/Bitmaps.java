/*
 * Static helpers for sizing, decoding, scaling, blurring, cropping and colour math on Android
 * bitmaps. The size computations round down and keep each side at least 1 pixel, and the loading
 * and scaling helpers use them. The loader reads its source twice: first the header size and EXIF
 * rotation, then the pixels. It decodes with power-of-two subsampling, then applies an exact scale
 * and the rotation. The blur helpers share one lazily created RenderScript held in static state,
 * so setContext must run before any blur. Intermediate bitmaps are recycled; bitmaps passed in by
 * callers are never recycled here.
 */
package com.bravotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap sizing, decoding, scaling and colour helpers.
 *
 * Size computations never return a side below 1 pixel. A pixel budget is met by rounding both
 * sides down, so the result never has more pixels than the budget.
 */
public class Bitmaps {
    /**
     * Class.toString gives "class " followed by the full class name, so that is the log tag.
     */
    public static final String TAG = Bitmaps.class.toString();

    /**
     * Largest radius ScriptIntrinsicBlur accepts.
     */
    protected static final float MAX_RS_BLUR_RADIUS = 25f;

    /**
     * Read only by getRenderScript, so it must be set before the first blur. It and renderScript
     * are guarded by the class lock, which the synchronized static methods and the block in rsBlur
     * all take.
     */
    protected static Context context;
    /**
     * Created on the first blur and reused for every later one; nothing here destroys it.
     */
    protected static RenderScript renderScript;

    /**
     * Sets the context used to create the RenderScript instance that the blur helpers need. Only
     * the application context is kept, so an activity passed here is not held on to.
     */
    public static synchronized void setContext(Context c) {
        context = c.getApplicationContext();
    }

    protected static synchronized RenderScript getRenderScript() {
        // The check runs under the class lock, so two threads blurring at once cannot both create
        // an instance.
        if (renderScript == null) {
            renderScript = RenderScript.create(context);
        }
        return renderScript;
    }

    // ------------------------------------------------------------------------------------------
    // Sizes
    // ------------------------------------------------------------------------------------------

    /**
     * Size with the given width/height ratio and about pixelCount pixels, never more. For example
     * ratio 1 and 1048576 pixels give 1024x1024, ratio 2 and 500000 pixels give 1000x500.
     */
    public static Dimensions getDimensions(float aspectRatio, int pixelCount) {
        // Multiplying the two roots gives pixelCount and dividing them gives the ratio, so the
        // unrounded size is exact before floorSide rounds it down.
        double width = Math.sqrt((double) pixelCount * aspectRatio);
        double height = Math.sqrt((double) pixelCount / aspectRatio);
        // Because of floorSide, a pixelCount of 0 or an extreme ratio still gives at least 1 on
        // each side.
        return new Dimensions(floorSide(width), floorSide(height));
    }

    /**
     * Shrinks width x height, keeping its aspect ratio, until it fits within maxWidth, maxHeight and
     * maxPixelCount. A limit of 0 or less is no limit. The size is never enlarged: a size that
     * already fits is returned unchanged. For example 2000x1000 with a 500000 pixel limit gives
     * 1000x500.
     */
    public static Dimensions getDimensions(int width, int height, int maxWidth, int maxHeight, int maxPixelCount) {
        // A single factor is kept, and each limit can only lower it, so the tightest limit wins
        // and the aspect ratio is preserved.
        double scale = 1.0;
        if (maxWidth > 0 && width > maxWidth) {
            scale = Math.min(scale, maxWidth / (double) width);
        }
        if (maxHeight > 0 && height > maxHeight) {
            scale = Math.min(scale, maxHeight / (double) height);
        }
        // The product is computed as a long because it can overflow an int; 50000x50000 is 2.5
        // billion.
        long pixels = (long) width * height;
        if (maxPixelCount > 0 && pixels > maxPixelCount) {
            // Area grows with the square of the scale, hence the square root. For example,
            // 2000x1000 is 2,000,000 pixels; with a 500000 limit, sqrt(0.25) = 0.5.
            scale = Math.min(scale, Math.sqrt(maxPixelCount / (double) pixels));
        }
        // The factor starts at 1 and only shrinks, so 1 means no limit was exceeded. The input is
        // then returned as is, so floorSide cannot nudge a size that needs no change.
        if (scale >= 1.0) {
            return new Dimensions(width, height);
        }
        return new Dimensions(floorSide(width * scale), floorSide(height * scale));
    }

    /**
     * Same as getDimensions(aspectRatio, pixelCount), then shrunk so that neither side exceeds
     * maxLength, keeping the ratio. A maxLength of 0 or less is no limit.
     */
    public static Dimensions getDimensionsWithMaxLength(float aspectRatio, int pixelCount, int maxLength) {
        Dimensions d = getDimensions(aspectRatio, pixelCount);
        if (maxLength <= 0 || (d.width <= maxLength && d.height <= maxLength)) {
            return d;
        }
        // The longer side is pinned to maxLength. For example, ratio 2, 4000000 pixels and
        // maxLength 2048 first give 2828x1414, which is too wide, so the result is 2048x1024.
        if (aspectRatio >= 1f) {
            return new Dimensions(maxLength, floorSide(maxLength / (double) aspectRatio));
        } else {
            return new Dimensions(floorSide(maxLength * (double) aspectRatio), maxLength);
        }
    }

    /**
     * Size of the encoded image in the stream, read from its header without decoding the pixels.
     * The stream is closed. Returns null when the stream is null or not a decodable image.
     */
    public static Dimensions getBitmapDimensions(InputStream inputStream) {
        // A null stream returns null at once, and nothing is closed.
        if (inputStream == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            // The finally block closes the stream even when decoding throws.
            close(inputStream);
        }
        // Sizes that are not positive mean the header could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Dimensions(options.outWidth, options.outHeight);
    }

    /**
     * Pixels scaled by the factor, rounded down with a small tolerance so that exact factors keep
     * exact sizes, and never below 1.
     */
    protected static int floorSide(double side) {
        // The tolerance protects products that should be exact. For example, 1000 * 0.5 computed
        // as 499.9999999 would floor to 499; with 1e-6 added it gives 500. The minimum of 1 keeps
        // zero sizes out of bitmap creation.
        return Math.max(1, (int) Math.floor(side + 1e-6));
    }

    /**
     * Size of width x height scaled, up or down, to about pixelCount pixels, never more.
     */
    protected static Dimensions getScaledDimensions(int width, int height, int pixelCount) {
        // Unlike getDimensions, the factor here may exceed 1, so small inputs are enlarged. For
        // example, 100x50 scaled to 20000 pixels gives sqrt(20000 / 5000) = 2, so 200x100.
        double scale = Math.sqrt(pixelCount / ((double) width * height));
        return new Dimensions(floorSide(width * scale), floorSide(height * scale));
    }

    // ------------------------------------------------------------------------------------------
    // Loading
    // ------------------------------------------------------------------------------------------

    /**
     * Decodes the image at uri so that it fits within maxWidth x maxHeight (0 or less for no
     * limit), upright according to its EXIF orientation when uri is a file. config is the pixel
     * format, null for ARGB_8888. Returns null when the image cannot be read.
     */
    public static Bitmap loadBitmap(final Context context, final Uri uri, int maxWidth, int maxHeight, Bitmap.Config config) {
        // Only file uris give a path that ExifInterface can open; other uris load without
        // rotation.
        String path = "file".equals(uri.getScheme()) ? uri.getPath() : null;
        // Each eval opens a fresh stream, which the two-pass loader needs. It returns null when
        // the uri cannot be opened.
        TypedFunction0<InputStream> streams = new TypedFunction0<InputStream>() {
            @Override
            public InputStream eval() {
                try {
                    return context.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException e) {
                    Log.w(TAG, "loadBitmap: cannot open " + uri + ": " + e.getMessage());
                    return null;
                }
            }
        };
        // A maxPixelCount of 0 sets no pixel limit, so only the width and height limits apply.
        return loadBitmap(path, streams, maxWidth, maxHeight, 0, config);
    }

    /**
     * Decodes the image read from streams, which must open a new stream on each call (it is read
     * twice: once for the size, once for the pixels). The result is shrunk to fit within maxWidth
     * x maxHeight and maxPixelCount (0 or less for no limit), never enlarged. When path names the
     * original file, its EXIF orientation is applied, so a photo taken sideways comes out upright
     * and the limits apply to the upright size. config is the pixel format, null for ARGB_8888.
     * Returns null when the image cannot be read.
     */
    public static Bitmap loadBitmap(String path, TypedFunction0<InputStream> streams, int maxWidth, int maxHeight,
                                    int maxPixelCount, Bitmap.Config config) {
        // First pass: this stream serves only to read the header size.
        InputStream boundsStream = streams.eval();
        if (boundsStream == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(boundsStream, null, bounds);
        } finally {
            close(boundsStream);
        }
        int rawWidth = bounds.outWidth;
        int rawHeight = bounds.outHeight;
        if (rawWidth <= 0 || rawHeight <= 0) {
            return null;
        }

        int rotation = getExifRotation(path);
        // At 90 or 270 degrees the stored image lies sideways, so the sides are swapped to get the
        // upright size that the limits refer to.
        boolean swapped = rotation == 90 || rotation == 270;
        int uprightWidth = swapped ? rawHeight : rawWidth;
        int uprightHeight = swapped ? rawWidth : rawHeight;

        // For example, a raw 4000x3000 image rotated 90 degrees is 3000x4000 upright. A 1000x1000
        // limit gives a scale of 0.25, so 750x1000 upright. Back in stored orientation, the target
        // is 1000x750.
        Dimensions upright = getDimensions(uprightWidth, uprightHeight, maxWidth, maxHeight, maxPixelCount);
        int targetWidth = swapped ? upright.height : upright.width;
        int targetHeight = swapped ? upright.width : upright.height;

        // The largest power of two subsampling that still decodes at least the target size.
        int sampleSize = 1;
        // Continuing the example, 4000x3000 against a 1000x750 target: a sample size of 2 gives
        // 2000x1500 and 4 gives 1000x750, both still large enough, while 8 gives 500x375, which is
        // too small. So 4 is used, and the decoded image is never smaller than the target.
        while (rawWidth / (sampleSize * 2) >= targetWidth && rawHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config != null ? config : Bitmap.Config.ARGB_8888;
        // Second pass: the first stream is already consumed and closed, so a new one is opened.
        InputStream pixelStream = streams.eval();
        if (pixelStream == null) {
            return null;
        }
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeStream(pixelStream, null, options);
        } finally {
            close(pixelStream);
        }
        if (decoded == null) {
            return null;
        }

        Bitmap result = decoded;
        // Power-of-two subsampling rarely lands exactly on the target, so an exact smooth scale
        // finishes the job. It is skipped when the decode already matches.
        if (decoded.getWidth() != targetWidth || decoded.getHeight() != targetHeight) {
            result = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            // The intermediate is recycled only when a separate bitmap was made, so the returned
            // bitmap is never recycled.
            if (result != decoded) {
                decoded.recycle();
            }
        }
        // Rotation runs after scaling, so it works on the smaller bitmap. The target was in stored
        // orientation, so after a 90 or 270 degree turn the result has the upright size.
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, true);
            if (rotated != result) {
                result.recycle();
            }
            result = rotated;
        }
        return result;
    }

    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) recorded in the EXIF data of the file, 0
     * when there is no file or no orientation tag.
     */
    protected static int getExifRotation(String path) {
        // No path means the source is not a file, so there is no orientation to read.
        if (path == null) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only pure rotations are mapped. Mirrored orientations fall to 0 and stay as stored.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file counts as unrotated, so decoding still goes ahead.
            return 0;
        }
    }

    protected static void close(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            // nothing more to do with a stream that is already done
        }
    }

    // ------------------------------------------------------------------------------------------
    // Scaling and copying
    // ------------------------------------------------------------------------------------------

    /**
     * Smoothly scales the bitmap, up or down, to about pixelCount pixels, keeping its aspect ratio.
     */
    public static Bitmap scale(Bitmap bitmap, int pixelCount) {
        // The target comes from getScaledDimensions, so a small bitmap is enlarged to reach
        // pixelCount.
        Dimensions d = getScaledDimensions(bitmap.getWidth(), bitmap.getHeight(), pixelCount);
        return Bitmap.createScaledBitmap(bitmap, d.width, d.height, true);
    }

    /**
     * Smoothly scales the bitmap to exactly width x height; the aspect ratio is not kept.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Smoothly scales the bitmap to width x height, shrunk if needed, keeping that ratio, to at most
     * maxPixelCount pixels (0 or less for no limit).
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height, int maxPixelCount) {
        // Only the pixel limit is active, so the output keeps the requested width:height ratio
        // even when the bitmap's own ratio differs.
        Dimensions d = getDimensions(width, height, 0, 0, maxPixelCount);
        return Bitmap.createScaledBitmap(bitmap, d.width, d.height, true);
    }

    /**
     * Scales the bitmap down to maxPixelCount pixels when it has more; otherwise returns it as is.
     */
    public static Bitmap scaleIfNeeded(Bitmap bitmap, int maxPixelCount) {
        // The product is computed as a long so that very large bitmaps cannot overflow the
        // comparison.
        if (maxPixelCount > 0 && (long) bitmap.getWidth() * bitmap.getHeight() > maxPixelCount) {
            return scale(bitmap, maxPixelCount);
        }
        return bitmap;
    }

    /**
     * Scales the bitmap, up or down, to about pixelCount pixels with nearest neighbour sampling, so
     * pixel edges stay sharp.
     */
    public static Bitmap scaleNN(Bitmap bitmap, int pixelCount) {
        Dimensions d = getScaledDimensions(bitmap.getWidth(), bitmap.getHeight(), pixelCount);
        // The false filter argument selects nearest neighbour sampling instead of smoothing.
        return Bitmap.createScaledBitmap(bitmap, d.width, d.height, false);
    }

    /**
     * Smoothly resizes the bitmap to exactly width x height.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Resizes the bitmap to exactly width x height with nearest neighbour sampling.
     */
    public static Bitmap resizeNearestNeighbor(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /**
     * A new mutable copy of the bitmap, in its own pixel format (ARGB_8888 when it has none).
     */
    public static Bitmap copy(Bitmap bitmap) {
        // getConfig can return null for pixel formats that Bitmap.Config does not name, hence the
        // ARGB_8888 fallback.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        return bitmap.copy(config, true);
    }

    /**
     * All pixels as ARGB ints, row by row.
     */
    public static int[] getPixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // A stride equal to the width packs the rows with no gaps, so pixel (x, y) is at index y *
        // width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    /**
     * A new opaque width x height bitmap holding the luminance of the source drawn through the
     * matrix. Areas the source does not cover, or covers with transparency, are black.
     */
    public static Bitmap toGrayscale(Bitmap source, int width, int height, Matrix matrix) {
        // Each of red, green and blue becomes the same weighted sum getLuminance uses, and alpha
        // passes through unchanged.
        ColorMatrix cm = new ColorMatrix(new float[]{
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0.299f, 0.587f, 0.114f, 0, 0,
                0, 0, 0, 1, 0});
        return drawFiltered(source, width, height, matrix, cm, Color.BLACK);
    }

    /**
     * Like toGrayscale but with the luminance inverted, so bright source areas are dark. Areas the
     * source does not cover, or covers with transparency, are white.
     */
    public static Bitmap toInvertedGrayscale(Bitmap source, int width, int height, Matrix matrix) {
        // Each channel becomes 255 minus the luminance. For example, white maps to 0 (black) and
        // black maps to 255 (white).
        ColorMatrix cm = new ColorMatrix(new float[]{
                -0.299f, -0.587f, -0.114f, 0, 255,
                -0.299f, -0.587f, -0.114f, 0, 255,
                -0.299f, -0.587f, -0.114f, 0, 255,
                0, 0, 0, 1, 0});
        return drawFiltered(source, width, height, matrix, cm, Color.WHITE);
    }

    /**
     * The background is painted first and the filtered source is drawn over it, so uncovered or
     * transparent areas show the background.
     */
    protected static Bitmap drawFiltered(Bitmap source, int width, int height, Matrix matrix, ColorMatrix cm, int background) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(background);
        Paint paint = new Paint();
        // Filtering smooths the result when the matrix scales or rotates the source.
        paint.setFilterBitmap(true);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, matrix, paint);
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Blur
    // ------------------------------------------------------------------------------------------

    /**
     * A new bitmap with the source blurred at the given radius in pixels, through RenderScript.
     * The radius must be between 1 and 25. Needs setContext to have been called.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        // The int radius is passed through unchanged, so values above 25 must go through
        // rsAndResizeBlur instead.
        return rsBlur(source, radius);
    }

    /**
     * A new bitmap of the source size, blurred at any positive radius in pixels. Radii above the
     * RenderScript limit of 25 are reached by blurring a copy shrunk by radius/25 at radius 25 and
     * scaling it back up. Needs setContext to have been called.
     */
    public static Bitmap rsAndResizeBlur(Bitmap source, float radius) {
        if (radius <= MAX_RS_BLUR_RADIUS) {
            return rsBlur(source, radius);
        }
        // For example, radius 100 on a 1000x800 bitmap gives a factor of 4. The bitmap is shrunk
        // to 250x200, blurred at 25, which spans about 100 pixels at full size, then scaled back
        // to 1000x800.
        float factor = radius / MAX_RS_BLUR_RADIUS;
        int smallWidth = floorSide(source.getWidth() / factor);
        int smallHeight = floorSide(source.getHeight() / factor);
        Bitmap small = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, true);
        Bitmap blurred = rsBlur(small, MAX_RS_BLUR_RADIUS);
        // The shrunk copy is recycled only when it is a separate bitmap, so the caller's source is
        // never recycled.
        if (small != source) {
            small.recycle();
        }
        Bitmap result = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), true);
        if (result != blurred) {
            blurred.recycle();
        }
        return result;
    }

    protected static Bitmap rsBlur(Bitmap source, float radius) {
        // The blur runs on four unsigned bytes per pixel (U8_4), so any other pixel format is
        // first copied to ARGB_8888.
        Bitmap input = source.getConfig() == Bitmap.Config.ARGB_8888 ? source : source.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        // getRenderScript takes the same class lock, and re-entering it is allowed, so only one
        // thread at a time uses the shared RenderScript.
        synchronized (Bitmaps.class) {
            RenderScript rs = getRenderScript();
            Allocation in = Allocation.createFromBitmap(rs, input);
            Allocation out = Allocation.createFromBitmap(rs, output);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(radius);
            script.setInput(in);
            script.forEach(out);
            // copyTo writes the blurred pixels back into the output bitmap.
            out.copyTo(output);
            // Only the objects made for this call are destroyed; the shared RenderScript stays for
            // later blurs.
            script.destroy();
            in.destroy();
            out.destroy();
        }
        // Only the temporary ARGB_8888 copy is recycled; the caller's source is left alone.
        if (input != source) {
            input.recycle();
        }
        return output;
    }

    // ------------------------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------------------------

    /**
     * A width x height crop of the bitmap, at its own resolution, placed where the picture has the
     * most detail (sum of luminance differences between neighbouring samples). The bitmap must be
     * at least width x height. Among equally detailed places the one nearest the centre wins.
     */
    public static Bitmap getInterestingCrop(Bitmap bitmap, int width, int height) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (width >= bw && height >= bh) {
            return bitmap;
        }

        // Luminance sampled on a grid of about 64 samples along the longer side.
        int step = Math.max(1, Math.max(bw, bh) / 64);
        // Ceiling division gives the last partial block its own sample.
        int gw = (bw + step - 1) / step;
        int gh = (bh + step - 1) / step;
        float[] lum = new float[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                // Each sample is the top-left pixel of its step x step block.
                lum[gy * gw + gx] = getLuminance(bitmap.getPixel(gx * step, gy * step));
            }
        }

        // Summed-area table of the detail at each sample: sat[(y+1)*(gw+1) + (x+1)] is the sum over
        // samples [0..x] x [0..y].
        double[] sat = new double[(gw + 1) * (gh + 1)];
        for (int gy = 0; gy < gh; gy++) {
            double rowSum = 0;
            for (int gx = 0; gx < gw; gx++) {
                float l = lum[gy * gw + gx];
                // Detail is the luminance difference to the right and lower neighbours. The last
                // column and last row lack one neighbour and add less.
                float detail = 0;
                if (gx + 1 < gw) detail += Math.abs(l - lum[gy * gw + gx + 1]);
                if (gy + 1 < gh) detail += Math.abs(l - lum[(gy + 1) * gw + gx]);
                rowSum += detail;
                // Row 0 and column 0 of the table stay zero, so each cell is the cell above plus
                // this row's running sum, and lookups need no bounds checks.
                sat[(gy + 1) * (gw + 1) + gx + 1] = sat[gy * (gw + 1) + gx + 1] + rowSum;
            }
        }

        int maxX = bw - width;
        int maxY = bh - height;
        // The search starts at the centred window with distance 0, so a tie can never move it off
        // centre.
        int bestX = maxX / 2;
        int bestY = maxY / 2;
        double bestScore = windowDetail(sat, gw, step, bestX, bestY, width, height);
        double bestCenterDistance = 0;
        // A 9x9 grid of 81 candidates, edges included, at eighths of the free range. For example,
        // maxX 400 gives x = 0, 50, ..., 400.
        int candidates = 8;
        for (int iy = 0; iy <= candidates; iy++) {
            int y = maxY * iy / candidates;
            for (int ix = 0; ix <= candidates; ix++) {
                int x = maxX * ix / candidates;
                double score = windowDetail(sat, gw, step, x, y, width, height);
                double centerDistance = Math.hypot(x - maxX / 2.0, y - maxY / 2.0);
                // A higher score always wins, and an equal score wins only when it is nearer the
                // centre.
                if (score > bestScore || (score == bestScore && centerDistance < bestCenterDistance)) {
                    bestScore = score;
                    bestCenterDistance = centerDistance;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        return Bitmap.createBitmap(bitmap, bestX, bestY, Math.min(width, bw), Math.min(height, bh));
    }

    /**
     * Detail summed over the samples inside the pixel window at (x, y) of size width x height.
     */
    protected static double windowDetail(double[] sat, int gw, int step, int x, int y, int width, int height) {
        // The grid height is recovered from the table size, (gw + 1) * (gh + 1) entries.
        int gh = sat.length / (gw + 1) - 1;
        // Start indices round up to the first sample inside the window, and end indices are
        // exclusive. For example, with step 15, x = 50 and width 600, x0 is 4 and x1 is 44,
        // covering samples at pixels 60 to 645. Clamping keeps edge windows inside the table.
        int x0 = Math.min(gw, (x + step - 1) / step);
        int y0 = Math.min(gh, (y + step - 1) / step);
        int x1 = Math.min(gw, (x + width + step - 1) / step);
        int y1 = Math.min(gh, (y + height + step - 1) / step);
        int stride = gw + 1;
        // Inclusion-exclusion on the summed-area table gives the sum over samples [x0, x1) x [y0,
        // y1).
        return sat[y1 * stride + x1] - sat[y0 * stride + x1] - sat[y1 * stride + x0] + sat[y0 * stride + x0];
    }

    /**
     * Draws source into dest as a disc of radius r centred on (cx, cy). The source is scaled to
     * cover the disc and centred, so the middle of the picture fills it and the overflow is cut.
     */
    public static void drawBitmapInCircle(Bitmap source, Bitmap dest, float cx, float cy, float r) {
        // Scaling by the shorter side makes the picture cover the disc's diameter. For example, a
        // 400x300 source with r = 60 gets 0.4, so 160x120 over a 120 pixel wide disc.
        float scale = 2 * r / Math.min(source.getWidth(), source.getHeight());
        Matrix m = new Matrix();
        // The post calls apply in order: centre the source on the origin, scale it, then move it
        // to (cx, cy).
        m.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
        m.postScale(scale, scale);
        m.postTranslate(cx, cy);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        // Only the disc is painted; the rest of dest keeps its pixels.
        new Canvas(dest).drawCircle(cx, cy, r, paint);
    }

    /**
     * A width x height preview of a palette: one vertical band per colour, left to right. A palette
     * of one colour or none stands for all colours and shows a full hue spectrum instead.
     */
    public static Bitmap makePaletteBitmapWithSpecialCases(int[] colors, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        if (colors == null || colors.length <= 1) {
            for (int x = 0; x < width; x++) {
                // Each one-pixel column advances the hue by 360 / width degrees.
                paint.setColor(HSLColor.toRGB(360f * x / width, 100f, 50f));
                canvas.drawRect(x, 0, x + 1, height, paint);
            }
        } else {
            int n = colors.length;
            for (int i = 0; i < n; i++) {
                paint.setColor(colors[i]);
                // Band edges use integer division, so the bands tile the width with no gaps. For
                // example, width 100 with 3 colours gives 0-33, 33-66 and 66-100.
                canvas.drawRect(i * width / n, 0, (i + 1) * width / n, height, paint);
            }
        }
        return bitmap;
    }

    // ------------------------------------------------------------------------------------------
    // Colours
    // ------------------------------------------------------------------------------------------

    /**
     * Perceived brightness of the colour from 0 (black) to 255 (white); alpha is ignored.
     */
    public static float getLuminance(int color) {
        // The weights sum to 1, so white gives exactly 255.
        return 0.299f * Color.red(color) + 0.587f * Color.green(color) + 0.114f * Color.blue(color);
    }

    /**
     * The colour as "#RRGGBB", or "#AARRGGBB" when it is not fully opaque.
     */
    public static String getColorHexString(int color) {
        if (Color.alpha(color) == 255) {
            // The mask drops the alpha so that six digits print. For example, 0xFF00FF00 gives
            // "#00FF00".
            return String.format("#%06X", color & 0xFFFFFF);
        }
        // For a negative int, %X prints the unsigned bits. For example, 0x80FF0000 gives
        // "#80FF0000".
        return String.format("#%08X", color);
    }

    /**
     * Sum of the absolute red, green and blue differences, from 0 to 765; alpha is ignored.
     */
    public static float rgbDistance(int c1, int c2) {
        // Each channel differs by at most 255, so the maximum is 3 * 255 = 765.
        return Math.abs(Color.red(c1) - Color.red(c2))
                + Math.abs(Color.green(c1) - Color.green(c2))
                + Math.abs(Color.blue(c1) - Color.blue(c2));
    }

    /**
     * The colour with its HSL lightness multiplied by factor (1 keeps it, 0 gives black, large
     * values white); hue, saturation and alpha are kept.
     */
    public static int changeColorLuminosity(int color, float factor) {
        float[] hsl = HSLColor.fromRGB(color);
        // Lightness is clamped to 0..100. For example, lightness 60 with factor 2 gives 120,
        // clamped to 100.
        hsl[2] = Math.max(0f, Math.min(100f, hsl[2] * factor));
        // The alpha bits come from the input colour, so only red, green and blue change.
        return (HSLColor.toRGB(hsl) & 0x00FFFFFF) | (color & 0xFF000000);
    }

    /**
     * Channel by channel mean of the two colours, alpha included.
     */
    public static int averageColors(int c1, int c2) {
        // Integer division truncates, so 255 and 0 average to 127.
        return Color.argb(
                (Color.alpha(c1) + Color.alpha(c2)) / 2,
                (Color.red(c1) + Color.red(c2)) / 2,
                (Color.green(c1) + Color.green(c2)) / 2,
                (Color.blue(c1) + Color.blue(c2)) / 2);
    }

    /**
     * Channel by channel linear mix, alpha included: c1 at t = 0, c2 at t = 1.
     */
    public static int interpolateColors(float t, int c1, int c2) {
        // Math.round rounds half up, so t = 0.5 between 0 and 255 gives 128, unlike averageColors.
        return Color.argb(
                Math.round(Color.alpha(c1) + (Color.alpha(c2) - Color.alpha(c1)) * t),
                Math.round(Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t),
                Math.round(Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t),
                Math.round(Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t));
    }
}
