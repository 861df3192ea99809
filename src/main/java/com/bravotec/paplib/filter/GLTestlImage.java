/*
 * Builds a ripple distortion filter whose work runs as a GL shader program on a framebuffer worker
 * rather than in Java. create stores the source bitmap and the numeric settings as named
 * arguments. At evaluation, eval hands off to evalRipple3, which reads those values back and
 * builds a texture transform matrix. It then loads the shader text lazily through a Generator and
 * passes the uniforms and the bitmap to GLFrameBufferWorker.runProgram. Every instance sets the
 * same static uid on its program, and a throwable reported in the worker's result is rethrown as
 * an EvalException.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;
import android.renderscript.Matrix3f;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Chrono;
import com.bravotec.util.GLFrameBuffer;
import com.bravotec.util.GLFrameBufferWorker;
import com.bravotec.util.GLUtilities;
import com.bravotec.util.Generator;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Test filter that applies a ripple distortion by running a GL shader directly.
 */
public class GLTestlImage extends ImageTransform
{
    /**
     * Gates the Chrono timing; the Chrono is only created when this is true, so every later use of
     * c checks it too.
     */
    boolean LOG = true;

    static GLFrameBuffer glFrameBuffer = new GLFrameBuffer();

    /**
     * Generated once when the class loads and set on every program built here, so all instances
     * hand the worker the same id.
     */
    static long uid = GLUtilities.generateUid();

    /**
     * Arguments are stored under the names evalRipple3 reads back from its values map, with plain
     * numbers wrapped in Constant.
     */
    static public Filter create(Filter image, float x, float y, float size,
                                float intensity, float dampening)
    {
        Filter f = new GLTestlImage();
        f.setArg("source",image);
        f.setArg("size", new Constant(size));
        f.setArg("x", new Constant(x));
        f.setArg("y", new Constant(y));
        f.setArg("intensity", new Constant(intensity));
        f.setArg("dampening", new Constant(dampening));
        return f;
    }

    @Override
    public boolean isBlendable()
    {
        return true;
    }

    public Bitmap evalRipple3(Task task, Bitmap originalBitmap, float progressTotal, float progressPart, HashMap<String, Value> values, String shaSum, final EvalContext evalContext) throws EvalException
    {
        if (LOG) {
            com.bravotec.util.Log.d(TAG, "GLTIME --------------------------------");
        }

        Chrono c = null;

        if (LOG) {
            c = new Chrono("ripple:prep");
        }

        if (LOG) c.setPrefix("GLTIME ");

        // Missing values fall back to defaults: size 0.75, centre offset (0, 0), and intensity
        // from getDefaultIntensity, which is 50.
        float size = getFloat("size",values,0.75f);
        float x = getFloat("x",values,0.0f);
        float y = getFloat("y",values,0.0f);
        float intensity = getFloat("intensity",values,getDefaultIntensity());

        // Do any preprocessing...
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        float aspectRatio = originalBitmap.getWidth()/(float)originalBitmap.getHeight();

        // Matrix for texture unit 0; for a 200x100 bitmap aspectRatio is 2, giving a scale of
        // (0.25, 0.5) composed with a translation of (2, 1).
        Matrix3f m = new Matrix3f();
        m.scale(0.5f/aspectRatio, 0.5f);
        m.translate(aspectRatio, 1.0f);
        float inM=Math.min(1.0f,aspectRatio/(originalBitmap.getWidth()/(float)originalBitmap.getHeight()));
        m.scale(inM, inM);

        float[] matrix = m.getArray();

        // Wrapping the shader text in a Generator means the raw resource named distort_ripples is
        // read only when eval is invoked, not here; an IOException becomes a RuntimeException
        // naming this filter.
        Generator<String> shaderSource = new Generator<String>() {
            @Override
            public String eval() {
                InputStream triangleVertexShaderStream =
                        evalContext.context
                                .getResources()
                                .openRawResource(evalContext.context.getResources().getIdentifier("distort_ripples",
                                        "raw", evalContext.context.getPackageName()));
                try {
                    String shaderFileContents = com.bravotec.util.Files.inputStreamToString(triangleVertexShaderStream);
                    return shaderFileContents;
                }
                catch (IOException iox) {
                    throw new RuntimeException("Could not load shader program for "+GLTestlImage.this.getName());
                }
            }
        };

        GLFrameBufferWorker.DefaultProgram p = new GLFrameBufferWorker.DefaultProgram(shaderSource);

        p.setUid(uid);

        // The source bitmap goes to texture unit 0 together with the matrix built above.
        p.addTexture(0, originalBitmap, matrix);

        // Uniforms: the ripple centre as a two-float vector, then size and intensity as single
        // floats.
        p.add("u_Offset", 22, new float[]{x, y});
        p.add("u_Scale", 21, size);
        p.add("u_Intensity", 21, intensity);

        if (LOG) c.start("ripple:runProgram");

        // Output has the source's pixel dimensions, and the string form of this instance's
        // hashCode is passed with the context's task.
        GLFrameBufferWorker.Result result = GLFrameBufferWorker.runProgram(evalContext.task,
                Integer.toString(hashCode()), p, width, height);

        if (LOG) c.start();

        if (LOG) c.logAll(TAG);

        // An EvalException raised inside the worker is rethrown as is; any other throwable is
        // replaced by a plain EvalException that does not carry its detail.
        if (result.throwable != null) {
            if (result.throwable instanceof  EvalException) {
                throw (EvalException)result.throwable;
            }
            else {
                throw new EvalException();
            }
        }

        return result.bitmap;
    }

    @Override
    public Bitmap eval(Task task, Bitmap bitmap, float ratioWidth, float ratioHeight, HashMap<String, Value> values, String shaSum, EvalContext evalContext) throws EvalException
    {
        // All work is delegated; the ripple takes its geometry from values, not from the ratio
        // arguments.
        return evalRipple3(task, bitmap, ratioWidth, ratioHeight, values, shaSum, evalContext);
    }

    @Override
    public Filter copy()
    {
        // The new instance receives this one's arguments through copyChildren.
        GLTestlImage v = new GLTestlImage();
        copyChildren(v);
        return v;
    }

    public float getDefaultIntensity()
    {
        return 50.0f;
    }

    @Override
    public String getName()
    {
        return "RipplesGL";
    }

    public static final String TAG = GLTestlImage.class.toString();
}
