/*
 * Filter node that reads an image named by the uri argument through the context's data provider.
 * It returns either a video frame at a given time or a bitmap bounded by max_width, max_height and
 * the context's size cap. preEval reads only the image's dimensions to predict the output size,
 * and caches them per uri on the instance so repeated planning passes avoid reopening the input.
 * copy carries that cache along. In preview mode the bitmap is wrapped with its full logical size
 * so downstream transforms can scale parameters.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Crash;
import com.bravotec.util.Dimensions;
import com.bravotec.util.Log;
import com.bravotec.util.TypedFunction0;

import java.io.InputStream;
import java.util.HashMap;

public class LoadImage extends ImageFilter {
    public static final String TAG = LoadImage.class.toString();

    /**
     * The cache key and the cached dimensions are set together in preEval. They are only trusted
     * when the uri matches.
     */
    public String cachedSourceKey = null;
    public Dimensions cachedDim = null;

    public Value eval(Task task, HashMap<String, Value> children, String sha1ChildTypes, EvalContext evalContext) throws EvalException {

        Bitmap im = null;

        try {
            String uri = getString("uri", children);
            TypedFunction0<InputStream> tfis = evalContext.dataProvider.getInputStreamGenerator(uri);
            String sourcePath = evalContext.dataProvider.getOriginalPath(uri);

            // This is the desired final size
            int max_width = getInt("max_width", children, 0);
            int max_height = getInt("max_height", children, 0);

            // The default of -1 means no frame is wanted. Any value of 0 or more loads a frame
            // through loadFrame, which is not given the size limits.
            float desired_frame = getFloat("frame", children, -1.0f);

            if (0 <= desired_frame)
                im = evalContext.dataProvider.loadFrame(uri, desired_frame);
            else
                im = Bitmaps.loadBitmap(sourcePath, tfis, max_width, max_height, evalContext.maxBitmapSize, null);

            Log.d(TAG, "---------------------------------------- loadImage : " + uri + " = " + im);

            if (null!=evalContext.task && !evalContext.task.isCanceled()) {
                task.reportProgress(Integer.toString(hashCode()), 1.0f);
            }

            String sha1All = getSignatureFromValues(children);
            sha1All = Value.getSHA1(sha1All);
            // The preview size is computed with a cap of 0, so it records the uncapped logical
            // size while im may be smaller. The signature is passed through getSizeCapSHA1 with
            // the cap, so previews at different caps get distinct signatures. tfis.eval() opens
            // the input a second time here.
            if (evalContext.preview) {
                // preview mode
                Dimensions originalResolution = Bitmaps.getBitmapDimensions(tfis.eval());
                Dimensions finalDims = Bitmaps.getDimensions(originalResolution.width, originalResolution.height,
                        max_width, max_height, 0);
                return Value.createWithSHA1(new ScaledBitmap(im, finalDims.width, finalDims.height), MultithreadedEvaluator.getSizeCapSHA1(sha1All, evalContext.maxBitmapSize));
            } else {
                return Value.createWithSHA1(im, sha1All);
            }

        } catch (Throwable t) {
            throw new EvalException();
        }
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> children, EvalContext evalContext) {
        com.bravotec.paplib.filter.type.Bitmap resultType = com.bravotec.paplib.filter.type.Bitmap.INSTANCE;
        try {
            Integer max_width = getPreValue(Integer.class, "max_width", children, 0, null);
            Integer max_height = getPreValue(Integer.class, "max_height", children, 0, null);
            String uri = getPreValue(String.class, "uri", children, null);
            // If any of the three values is null, the generic Bitmap type with no size is
            // returned.
            if (null != uri && null != max_width && null != max_height) {
                Dimensions originalResolution = null;
                // The dimensions are re-read only when the uri changed or nothing is cached. A
                // null result is cached too, so the next call reads again.
                if (!uri.equals(cachedSourceKey) || null == cachedDim) {
                    originalResolution = Bitmaps.getBitmapDimensions(evalContext.dataProvider.getInputStreamGenerator(uri).eval());
                    cachedDim = originalResolution;
                    cachedSourceKey = uri;
                } else {
                    originalResolution = cachedDim;
                }

                if (null != originalResolution) {
                    Dimensions finalDims = Bitmaps.getDimensions(originalResolution.width, originalResolution.height,
                            max_width, max_height, evalContext.maxBitmapSize);
                    resultType = new com.bravotec.paplib.filter.type.Bitmap(finalDims.width, finalDims.height);
                }
            }
        } catch (Throwable t) {
            Crash.logException(t);
        }
        PreValue r = new PreValue(null, null, resultType, 1.0);
        return r;
    }

    @Override
    public Filter copy() {
        LoadImage li = new LoadImage();
        // The copy shares the cached dimensions, so it skips the first read for the same uri.
        li.cachedDim = cachedDim;
        li.cachedSourceKey = cachedSourceKey;

        copyChildren(li);

        return li;
    }

    @Override
    public String outShort() {
        Filter source = getArg("uri");
        if (null==source) return getName();
        // Shows the uri argument's short form, for example load(<uri>), or just load when no uri
        // is set.
        return getName() + "(" + source.outShort() + ")";
    }

    @Override
    public String getName() {
        return "load";
    }
}
