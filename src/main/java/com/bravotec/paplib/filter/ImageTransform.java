/*
 * Base class for filters that turn one source bitmap into a new bitmap. The generic eval unwraps
 * the "source" child, which is either a plain Bitmap or a ScaledBitmap whose logical size is
 * larger than its pixels. It hands the pixels and the size ratios to the subclass eval, then wraps
 * the result back in the same form. Around that call it may run a thread that reports guessed
 * progress, and it times the call into a computation time model kept per subclass. preEval uses
 * the same model to estimate cost and output size before any real evaluation.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.renderscript.Matrix3f;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.engine.TaskCanceledException;
import com.bravotec.paplib.filter.type.Type;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Dimensions;
import com.bravotec.util.SetableBoolean;

import java.util.HashMap;

public abstract class ImageTransform extends ImageFilter {

    /**
     * One model per concrete subclass, keyed by runtime class and shared by all its instances.
     * eval adds timing points to it and preEval reads estimates from it.
     */
    protected static final HashMap<Class,ComputationTimeModel> computationTimeModels = new HashMap<Class, ComputationTimeModel>();

    @Override
    public Value eval(Task task, HashMap<String, Value> children, String sha1ChildTypes, EvalContext evalContext) throws EvalException {
        long tic = System.nanoTime();

        // The raw signature of all children becomes the signature of the returned Value, and its
        // SHA1 is what the subclass eval receives.
        String sha1All = getSignatureFromValues(children);

        final Bitmap sourceBitmap;
        final float ratioWidth, ratioHeight;
        ScaledBitmap scaledSource = null;

        Value source = children.get("source");
        // An upstream error is rethrown unchanged, so the error travels down the graph and this
        // transform never runs.
        if (null!=source && source.isError())
            throw new PropagateException(source);

        if (null!=source && source.getValue() instanceof Bitmap) {
            sourceBitmap = (Bitmap) source.getValue();
            ratioWidth = 1.0f; ratioHeight = 1.0f;
        } else if (null!=source && source.getValue() instanceof ScaledBitmap) {
            scaledSource = (ScaledBitmap) source.getValue();
            sourceBitmap = scaledSource.bitmap;
            // The ratio is logical size over real pixel size. For example, a ScaledBitmap of
            // logical width 2000 holding a 500-pixel-wide bitmap gives ratioWidth 4.0.
            ratioWidth = (float)scaledSource.width / sourceBitmap.getWidth();
            ratioHeight = (float)scaledSource.height / sourceBitmap.getHeight();
        } else if (requiresSourceBitmap()) {
            throw new IncorrectArgumentException("source", source);
        } else {
            sourceBitmap = null;
            ratioWidth = 1.0f; ratioHeight = 1.0f;
        }

        // Progress polling thread stops once this flag is cleared after the subclass eval returns or
        // throws, before the final 1.0 report, so the thread cannot report a lower value afterwards.
        SetableBoolean run = new SetableBoolean(true);
        // With the default selfReports of true, no polling thread starts, and the subclass is
        // expected to report its own progress.
        if (!selfReports())
            startReportingThread(evalContext, Integer.toString(hashCode()), run);

        Bitmap result;
        try {
            result = eval(task, sourceBitmap, ratioWidth, ratioHeight, children, Value.getSHA1(sha1All), evalContext);
        } finally {
            run.value = false;
        }

        long toc = System.nanoTime();

        int pixelCount;
        // With a size cap of 0 or more, the cap itself is logged as the pixel count instead of the
        // result's area. With no cap, a null result counts as 1 pixel.
        if (0<=evalContext.maxBitmapSize) {
            pixelCount = evalContext.maxBitmapSize;
        } else {
            pixelCount = result != null ? result.getWidth() * result.getHeight() : 1;
        }
        getComputationTimeModel().addDataPoint(pixelCount, toc - tic);

        if (null!=evalContext.task) {
            try {
                // Cancellation at this point is swallowed, so a finished result is still returned.
                evalContext.task.reportProgress(Integer.toString(hashCode()), 1.0f);
            } catch (TaskCanceledException tce) {
            }
        }

        // The result is rescaled back to logical size. With ratio 4.0 and a 500x375 result, the
        // ScaledBitmap claims 2000x1500. This branch requires a non-null result.
        if (null!=scaledSource) {
            int w = Math.round(result.getWidth() * ratioWidth);
            int h = Math.round(result.getHeight() * ratioHeight);
            return Value.createWithSig(new ScaledBitmap(result, w, h), sha1All);
        } else {
            return Value.createWithSig(result, sha1All);
        }
    }

    /**
     * Subclasses receive the real, possibly downscaled, pixels plus the ratios they need to
     * convert logical sizes into pixel sizes.
     */
    public abstract Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight,
                                   HashMap<String, Value> children, String sha1Children, EvalContext evalContext) throws EvalException;

    public Type getResultType(Type source) {
        return source;
    }

    /**
     * Override to false for a subclass that does not report progress, so eval starts the polling
     * thread for it.
     */
    public boolean selfReports() {
        return true;
    }

    public boolean requiresSourceBitmap() {
        return true;
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> children, EvalContext evalContext) {
        PreValue source = children.get("source");
        // Without a source the type stays the generic Bitmap with no known size. Computation time
        // then keeps its default of 1.0.
        Type resultType = com.bravotec.paplib.filter.type.Bitmap.INSTANCE;
        if (null!=source) {
            resultType = getResultType(source.getType());
        }

        ComputationTimeModel ctv = getComputationTimeModel();
        double computationTime = 1.0;
        if (resultType instanceof com.bravotec.paplib.filter.type.Bitmap) {
            com.bravotec.paplib.filter.type.Bitmap bt = (com.bravotec.paplib.filter.type.Bitmap) resultType;
            if (null!=bt.getWidth() && null!=bt.getHeight()) {
                // The estimate uses the capped pixel count. For example, a 4000x3000 type under a
                // cap of 1,000,000 is estimated at 1,000,000 pixels, not 12,000,000.
                int pixelCount = bt.getWidth() * bt.getHeight();
                if (0<evalContext.maxBitmapSize)
                    pixelCount = Math.min(pixelCount, evalContext.maxBitmapSize);
                computationTime = ctv.getComputationTimeEstimate(pixelCount);
                // getOutputSize may swap the type for one with concrete dimensions. A null return
                // keeps the type produced by getResultType.
                Dimensions dim = getOutputSize(bt.getWidth(), bt.getHeight(), evalContext.maxBitmapSize, children);
                if (null!=dim) {
                    resultType = new com.bravotec.paplib.filter.type.Bitmap(dim.width, dim.height);
                }
            } else if (0<evalContext.maxBitmapSize) {
                computationTime = ctv.getComputationTimeEstimate(evalContext.maxBitmapSize);
            }
        }

        PreValue r = new PreValue(null, null, resultType, computationTime);
        return r;
    }

    public Dimensions getOutputSize(int sourceWidth, int sourceHeight, int maxDim, HashMap<String, PreValue> children) {
        // With no positive cap the source size is kept unchanged. Otherwise the size is computed
        // by Bitmaps.getDimensions with zero width and height limits and the cap.
        if (maxDim<=0)
            return new Dimensions(sourceWidth, sourceHeight);
        else
            return Bitmaps.getDimensions(sourceWidth, sourceHeight, 0, 0, maxDim);
    }

    public ComputationTimeModel getComputationTimeModel() {
        Class me = this.getClass();
        // The model is created lazily on first use for each runtime class, so each subclass builds
        // its own timing history.
        ComputationTimeModel ctm = computationTimeModels.get(me);
        if (null==ctm) {
            ctm = new LinearComputationTimeModel(this.getClass().getName());
            computationTimeModels.put(me,ctm);
        }
        return ctm;
    }

    /**
     * Does nothing without a task. While the flag holds, every 15 ms the status moves halfway to
     * 1.0: 0.5, 0.75, 0.875 and so on. It never reaches 1.0 itself; eval sends the final 1.0.
     */
    protected void startReportingThread(final EvalContext evalContext, final String taskName, final SetableBoolean run) {
        if (null==evalContext.task)
            return;
        final Task task = evalContext.task;
        new Thread() {
            public void run() {
                float status = 0.0f;
                while (run.value) {
                    try { Thread.sleep(15); } catch (InterruptedException ie) {}
                    status = status + (1.0f - status) / 2.0f;
                    if (!task.isCanceled() && run.value)
                        task.reportProgressNoException(taskName, status);
                }
            }
        }.start();
    }

    /**
     * Compute matrix (used in RenderScript) that centres the bitmap (imageWidth, imageHeight)
     * in the "container" of (backWidth, backHeight).
     */
    public static void applyCenteredOverfit(Matrix3f matrix, float backWidth, float backHeight, float imageWidth, float imageHeight) {
        // The min scale fits the whole image inside the container. With a 1000x500 container and a
        // 200x200 image the scale is 2.5, giving a 500x500 image with 250 pixels left empty on
        // each side. Matrix3f translate and scale multiply on the right, so the last call acts
        // first on a point.
        float scale = Math.min(backWidth / imageWidth, backHeight / imageHeight);
        matrix.translate(backWidth / 2.0f, backHeight / 2.0f);
        matrix.scale(scale, scale);
        matrix.translate(-imageWidth / 2.0f, -imageHeight / 2.0f);
    }

    public static void applyCenteredOverfit(Matrix matrix, float backWidth, float backHeight, float imageWidth, float imageHeight) {
        // This overload uses the max scale, so the image covers the container and the excess is
        // cropped. The same 1000x500 container and 200x200 image give scale 5, a 1000x1000 image
        // with 250 pixels cut top and bottom. The post calls read in the order they apply.
        float scale = Math.max(backWidth / imageWidth, backHeight / imageHeight);
        matrix.postTranslate(-imageWidth / 2.0f, -imageHeight / 2.0f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(backWidth / 2.0f, backHeight / 2.0f);
    }

    /**
     * Intensity that the GL filters start with. Declared here, in Java, so that Kotlin code reads
     * it both as defaultIntensity and as getDefaultIntensity().
     */
    public float getDefaultIntensity() {
        return 50f;
    }
}
