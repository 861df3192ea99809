/*
 * Base for filters that produce a bitmap from parameters rather than transforming an input bitmap.
 * The value-level eval works out output dimensions from width, height and aspect_ratio, capped by
 * the context's bitmap limit. It then calls the subclass's sized eval, records timing and
 * progress, and wraps the result with a signature. preEval repeats the same size reasoning ahead
 * of time to predict the output type and a time estimate. When no aspect ratio is given, both use
 * the source bitmap's shape, or 1:1 if that is unknown.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.engine.TaskCanceledException;
import com.bravotec.paplib.filter.type.Type;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Dimensions;
import com.bravotec.util.SetableBoolean;

import java.util.HashMap;

public abstract class ImageGenerator extends ImageTransform
{
    // these are the class parameters
    protected static final String PARAM_WIDTH = "width";
    protected static final String PARAM_HEIGHT = "height";
    protected static final String PARAM_ASPECT_RATIO = "aspect_ratio";

    public ImageGenerator()
    {
    }

    /**
     * The bitmap-in form is not used for generation and returns null; output comes from the
     * value-level eval below.
     */
    @Override
    public Bitmap eval(Task task, Bitmap bitmap, float ratioWidth, float ratioHeight, HashMap<String, Value> values, String shaSum, EvalContext evalContext) throws EvalException
    {
        return null;
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> values, String shaSum, EvalContext evalContext) throws EvalException
    {
        long startNS = System.nanoTime();

        // Input signature taken before evaluation; it becomes the full result's signature and,
        // hashed, the shaSum handed to the subclass.
        String preSum = getSignatureFromValues(values);

        // A value of 0 means the dimension was not given.
        int w = getInt(PARAM_WIDTH,values,0);

        int h = getInt(PARAM_HEIGHT,values,0);

        Value aspectRatioV = values.get(PARAM_ASPECT_RATIO);

        // An error value for aspect_ratio stops evaluation and is passed on unchanged.
        if (aspectRatioV!=null && aspectRatioV.isError()) {
            throw new PropagateException(aspectRatioV);
        }

        float aspectRatio;

        // A numeric aspect_ratio takes priority; without a source or with a zero-height source the
        // ratio falls back to 1.0.
        if (aspectRatioV!=null && aspectRatioV.getValue() instanceof Number) {
            aspectRatio = ((Number) aspectRatioV.getValue()).floatValue();
        }
        else {
            // This uses the *primary* source to define the aspect ratio.

            Bitmap source = getBitmap("source", values, null);

            if (source!=null && source.getHeight()!=0) {
                aspectRatio = source.getWidth() / (float) source.getHeight();
            }
            else {
                aspectRatio = 1.0f;
            }
        }

        Dimensions dim = null;

        // if width and height are specified, maintain that aspect ratio, and then size
        // it down...
        float canvasScaleW = 1.0f;

        float canvasScaleH = 1.0f;

        // Both dimensions must be nonzero; a 2000x1000 request capped to 1000x500 gives canvas
        // scales of 0.5 each, telling the subclass how far it was shrunk.
        if (w!=0 && h!=0) {
            // Use provided dimensions UNLESS MaxBitmap limit requires us to size it down...
            dim = getOutputSize(w,h,evalContext.maxBitmapSize);
            canvasScaleW = dim.width/(float)w;
            canvasScaleH = dim.height/(float)h;
        }
        else {
            // ONLY aspect ratio was specified.
            int maxBitmapSize = evalContext.maxBitmapSize!=0 ? evalContext.maxBitmapSize : 1024*1024;
            // Only the aspect ratio and the pixel limit set the size here, with 1024*1024 used
            // when the context sets no limit; canvas scales stay at 1.
            dim = Bitmaps.getDimensions(aspectRatio, maxBitmapSize);
        }

        SetableBoolean canBeRunning = null;

        // Filters that do not report their own progress get a reporting thread keyed by this
        // instance's id; the flag is cleared in finally so it is set false even when the subclass
        // throws.
        if (!selfReports()) {
            canBeRunning = new SetableBoolean(true);
            startReportingThread(evalContext, Integer.toString(hashCode()), canBeRunning);
        }

        Bitmap bitmap;

        try {
            bitmap = eval(task, dim.width, dim.height, canvasScaleW, canvasScaleH, values, Value.getSHA1(preSum), evalContext);
        } finally {
            if (canBeRunning!=null) {
                canBeRunning.value=false;
            }
        }

        long finishNS = System.nanoTime();

        // The sample pairs the requested pixel count, which is 0 when only an aspect ratio was
        // given, with the elapsed nanoseconds.
        getComputationTimeModel().addDataPoint(w*h, finishNS - startNS);

        // Reports final progress of 1.0; a cancellation raised at this point is ignored because
        // the bitmap already exists.
        if (evalContext.task!=null) {
            try {
                evalContext.task.reportProgress(Integer.toString(hashCode()),1.0f);
            } catch (TaskCanceledException e) {
            }
        }

        // Preview results keep the requested size next to the bitmap and are keyed by a hash
        // adjusted for the size cap, so the key changes with the cap.
        if (evalContext.preview) {
            String sha1 = Value.getSHA1(getSignatureFromValues(values));
            String capped = MultithreadedEvaluator.getSizeCapSHA1(sha1, evalContext.maxBitmapSize);

            return Value.createWithSHA1(new ScaledBitmap(bitmap,w,h),
                    capped); // SHA is associated with capped value
        }
        else {
            // Full results carry the unhashed input signature.
            return Value.createWithSig(bitmap, preSum);
        }
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> values, EvalContext evalContext)
    {
        Integer width = getPreValue(Integer.class, PARAM_WIDTH, values, 0);
        Integer height = getPreValue(Integer.class, PARAM_HEIGHT, values, 0);

        PreValue srcPreValue = values.get("source");

        Type sourceType = com.bravotec.paplib.filter.type.Bitmap.INSTANCE;

        float sourceAspectRatio = 1.0f;

        // A known source size supplies the default aspect ratio; its type goes through
        // getResultType first.
        if (srcPreValue!=null) {
            sourceType = getResultType(srcPreValue.getType()); // virtual method, children can implement.
            if (sourceType instanceof com.bravotec.paplib.filter.type.Bitmap) {
                com.bravotec.paplib.filter.type.Bitmap bm =  (com.bravotec.paplib.filter.type.Bitmap)sourceType;
                if (bm.getWidth()!=null && bm.getHeight()!=null) {
                    sourceAspectRatio = bm.getWidth() / (float) bm.getHeight();
                }
            }
        }
        float aspectRatio = getPreValue(Float.class, PARAM_ASPECT_RATIO, values, sourceAspectRatio);
        ComputationTimeModel ctm = getComputationTimeModel();
        Dimensions dim = null;

        int pixels=width*height;

        // pixels is 0 if either dimension is missing, and the estimate then assumes the whole
        // pixel budget; otherwise the product is capped, so 2000x1000 with a 1000000 limit
        // estimates 1000000 pixels.
        if (pixels == 0) {
            // no output dimensions were specified.
            int maxBitmapSize =  (evalContext.maxBitmapSize!=0) ? evalContext.maxBitmapSize : 1024*1024;
            dim = Bitmaps.getDimensions(aspectRatio, maxBitmapSize);
            pixels = maxBitmapSize;
        }
        else {
            // output dimensions were specified; cap them to the bitmap size limit.
            pixels = (evalContext.maxBitmapSize>0) ? Math.min(pixels, evalContext.maxBitmapSize) : pixels;
            dim = getOutputSize(width, height, evalContext.maxBitmapSize);
        }

        double est = ctm.getComputationTimeEstimate(pixels);

        // The output type carries the computed dimensions; the source type is used only when no
        // dimensions were produced.
        Type outputType = (dim!=null) ? new com.bravotec.paplib.filter.type.Bitmap(dim.width, dim.height) : sourceType;

        PreValue pm = new PreValue(null , null, outputType, est);

        return pm;
    }

    /**
     * A limit of 0 or less means no cap, so the request passes through unchanged; otherwise
     * Bitmaps.getDimensions fits it to the limit.
     */
    public Dimensions getOutputSize(int width, int height, int maxBitmapSize) {

        Dimensions dim;

        if (maxBitmapSize <= 0) {
            dim = new Dimensions(width, height);
        }
        else {
            dim = Bitmaps.getDimensions(width, height, 0, 0, maxBitmapSize);
        }

        return dim;
    }

    /**
     * Subclasses draw into a bitmap of the given size; awidth and aheight are the canvas scales,
     * 1.0 unless a requested size was shrunk.
     */
    public abstract Bitmap eval(Task task, int width, int height, float awidth, float aheight, HashMap<String,Value> values, String shaSum, EvalContext evalContext) throws EvalException;

}
