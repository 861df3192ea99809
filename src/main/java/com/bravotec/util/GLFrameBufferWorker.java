/*
 * Runs fragment programs for callers on any thread by handing each run to a single worker thread
 * that owns the EGL context, so every GL call happens on that one thread. start must have finished
 * before runProgram3 can work; without it a run comes back with an IllegalStateException in its
 * Result. A run goes through render: getProgram finds or compiles the program by uid, a
 * framebuffer of the output size is made, apply sets uniforms and textures, bindQuad feeds the
 * full-screen quad, and the output is drawn in scissored tiles with progress after each.
 * Framebuffers of FBO runs stay in lockedFrameBuffers until readUnlock or stop. runPerPixelProgram
 * wraps all this for resource programs and turns failures into RuntimeExceptions.
 */
package com.bravotec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.renderscript.Matrix3f;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the fragment programs of the GL filters. One worker thread holds an OpenGL ES 2 context on
 * a small pbuffer; each run draws its program over a framebuffer object of the output size, tile
 * by tile, and hands the result back as a Bitmap, a texture, or a framebuffer kept until
 * readUnlock. Programs are compiled once per uid and kept until stop.
 *
 * The fragment program sees v_OutCoordinate, the output position with y from -1 (row 0) to 1 and
 * x from -width/height to width/height.
 *
 * Uniform type codes of add(name, type, value):
 * 10 int, 21 float, 22 vec2, 24 vec4, 33 mat3, 34 mat4 (float[] column major),
 * 205 int[], 210 float[], 220 vec2[], 240 vec4[] (flat arrays),
 * 101 a sampler: add(name, 101, unit, bitmap) puts the bitmap on that texture unit, sampled at
 * the nearest texel.
 */
public class GLFrameBufferWorker {

    /**
     * Class.toString gives "class " followed by the qualified name, and that whole string is the
     * tag.
     */
    public static final String TAG = GLFrameBufferWorker.class.toString();

    /** Longest side of a texture or an output; 2048 until the worker has asked the GL. */
    public static int maxTextureSize = 2048;

    /** Uniform vectors a fragment program may hold, the bound of its uniform arrays. */
    public static int maxArraySize = 16;

    /**
     * With this size a 1000 x 700 output is split into 2 x 2 tiles, so four progress reports.
     */
    static final int DEFAULT_TILE_SIZE = 512;

    /**
     * Who frees the GL objects differs by mode: BITMAP frees them in render, TEXTURE leaves the
     * texture to whoever uses it next, and FBO leaves it to readUnlock or stop.
     */
    public enum RunMode {
        /** the output is read back into Result.bitmap */
        BITMAP,
        /** the output stays in the texture Result.texId, for a next program */
        TEXTURE,
        /** the output stays in the framebuffer Result.fboId (texture Result.texId) until readUnlock */
        FBO
    }

    /**
     * Which fields are set depends on the mode: bitmap for BITMAP, texId for TEXTURE, fboId and
     * texId for FBO. When throwable is set, the other fields keep their defaults.
     */
    public static class Result {
        public Bitmap bitmap;
        public int texId;
        public int fboId;
        /** what stopped the run (a canceled task included); null when it went through */
        public Throwable throwable;
    }

    /**
     * A fragment program with its inputs. The code is asked for only when no program of the same
     * uid is compiled yet.
     */
    public static abstract class Program {
        /**
         * The key of the compiled-program cache. Two Programs with the same uid share whichever
         * code was compiled first, even if their getCode results differ.
         */
        long uid;

        public long getUid() {
            return uid;
        }

        public void setUid(long uid) {
            this.uid = uid;
        }

        /**
         * Called on the worker thread, and only on a cache miss in getProgram.
         */
        abstract String getCode();

        /** Sets the uniforms and binds the textures on the program in use. */
        abstract void apply(int programId);

        /** Unbinds what apply made for this run. */
        abstract void release();
    }

    /**
     * Records uniforms and textures in the order they are added, and apply replays them in that
     * order. The lists are never cleared, so a program can be run again; a later add of the same
     * name sets that uniform after the earlier one, so the last value wins.
     */
    public static class DefaultProgram extends Program {

        /**
         * The value's class must match the type: a Number for 10 and 21, an int[] for 205, and a
         * float[] for the rest. A mismatch throws ClassCastException in setUniform on the worker,
         * and it comes back in Result.throwable.
         */
        private static class Uniform {
            final String name;
            final int type;
            final Object value;

            Uniform(String name, int type, Object value) {
                this.name = name;
                this.type = type;
                this.value = value;
            }
        }

        /**
         * Holds either a bitmap, uploaded anew on each apply, or an existing texId with a null
         * bitmap.
         */
        private static class Texture {
            final int unit;
            final Bitmap bitmap;
            /**
             * Not final because apply fills it with the uploaded texture and release sets it back
             * to 0.
             */
            int texId;
            final int wrap;
            final int filter;
            final boolean deleteAfterUse;

            Texture(int unit, Bitmap bitmap, int texId, int wrap, int filter, boolean deleteAfterUse) {
                this.unit = unit;
                this.bitmap = bitmap;
                this.texId = texId;
                this.wrap = wrap;
                this.filter = filter;
                this.deleteAfterUse = deleteAfterUse;
            }
        }

        /**
         * Evaluated only when getCode is called, that is, on the first run of the uid.
         */
        private final Generator<String> code;
        private final ArrayList<Uniform> uniforms = new ArrayList<>();
        private final ArrayList<Texture> textures = new ArrayList<>();

        public DefaultProgram(Generator<String> code) {
            this.code = code;
        }

        /**
         * The type is not checked here. An unknown code fails only when apply reaches it, with
         * IllegalArgumentException.
         */
        public void add(String name, int type, Object value) {
            uniforms.add(new Uniform(name, type, value));
        }

        /** type 101: the bitmap on texture unit `unit`, the sampler `name` reading it */
        public void add(String name, int type, int unit, Bitmap bitmap) {
            // Clamped and nearest-sampled, and deleted after the run since apply makes the texture
            // from the bitmap. Unlike addTexture, no Transform or Dim uniforms are added.
            textures.add(new Texture(unit, bitmap, 0, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_NEAREST, true));
            // Samplers are set with glUniform1i to the unit number, hence type 10.
            uniforms.add(new Uniform(name, 10, unit));
        }

        /** u_Tex{unit}, mirrored at the borders, with u_Tex{unit}Transform and u_Tex{unit}Dim */
        public void addTexture(int unit, Bitmap bitmap, float[] transform) {
            // The four bitmap variants differ only in wrap (MIRRORED_REPEAT or REPEAT) and filter
            // (LINEAR or NEAREST).
            addBitmap(unit, bitmap, transform, GLES20.GL_MIRRORED_REPEAT, GLES20.GL_LINEAR);
        }

        public void addTextureNN(int unit, Bitmap bitmap, float[] transform) {
            addBitmap(unit, bitmap, transform, GLES20.GL_MIRRORED_REPEAT, GLES20.GL_NEAREST);
        }

        public void addTextureRepeat(int unit, Bitmap bitmap, float[] transform) {
            addBitmap(unit, bitmap, transform, GLES20.GL_REPEAT, GLES20.GL_LINEAR);
        }

        public void addTextureRepeatNN(int unit, Bitmap bitmap, float[] transform) {
            addBitmap(unit, bitmap, transform, GLES20.GL_REPEAT, GLES20.GL_NEAREST);
        }

        /** a texture the worker holds already (a TEXTURE or FBO result) */
        public void addInMemTexture(int unit, int texId, float[] transform, int width, int height) {
            // deleteAfterUse is false, so release leaves this texture alone and it can feed
            // further programs.
            addTextureId(unit, texId, transform, width, height, false);
        }

        /** same, and the texture is deleted once this program has run */
        public void addInMemTextureWithDeleteAfterUse(int unit, int texId, float[] transform, int width, int height) {
            // Deleted by release in render's finally block, so this happens whether the run
            // succeeds or fails.
            addTextureId(unit, texId, transform, width, height, true);
        }

        /**
         * Reads the bitmap's size right away, so a null bitmap fails here at add time rather than
         * on the worker.
         */
        private void addBitmap(int unit, Bitmap bitmap, float[] transform, int wrap, int filter) {
            textures.add(new Texture(unit, bitmap, 0, wrap, filter, true));
            addTextureUniforms(unit, transform, bitmap.getWidth(), bitmap.getHeight());
        }

        private void addTextureId(int unit, int texId, float[] transform, int width, int height, boolean deleteAfterUse) {
            // Existing textures always get mirrored repeat and linear filtering.
            textures.add(new Texture(unit, null, texId, GLES20.GL_MIRRORED_REPEAT, GLES20.GL_LINEAR, deleteAfterUse));
            addTextureUniforms(unit, transform, width, height);
        }

        /**
         * For unit 2 this adds u_Tex2 = 2, u_Tex2Transform as a column-major mat3, and u_Tex2Dim =
         * (width, height) in pixels.
         */
        private void addTextureUniforms(int unit, float[] transform, int width, int height) {
            add("u_Tex" + unit, 10, unit);
            add("u_Tex" + unit + "Transform", 33, transform);
            add("u_Tex" + unit + "Dim", 22, new float[]{width, height});
        }

        @Override
        String getCode() {
            // Runs on the worker thread; in runPerPixelProgram this is where the resource is read.
            return code.eval();
        }

        @Override
        void apply(int programId) {
            // glActiveTexture comes before each bind so the texture lands on its own unit. Bitmap
            // textures get a fresh texture per apply. The parameters are set on whatever texture
            // is bound, so an in-memory texture keeps the wrap and filter given here for later
            // runs too.
            for (Texture texture : textures) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture.unit);
                if (texture.bitmap != null) {
                    int[] ids = new int[1];
                    GLES20.glGenTextures(1, ids, 0);
                    texture.texId = ids[0];
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.texId);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texture.bitmap, 0);
                } else {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.texId);
                }
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, texture.filter);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, texture.filter);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, texture.wrap);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, texture.wrap);
            }
            // Leaves unit 0 active, so GL calls after apply do not act on the last sampler's unit.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            for (Uniform uniform : uniforms) {
                // glUniform acts on the program in use, so render calls glUseProgram before apply.
                int location = GLES20.glGetUniformLocation(programId, uniform.name);
                // a uniform the program does not use has no location
                if (location < 0) {
                    continue;
                }
                setUniform(location, uniform.type, uniform.value);
            }
        }

        @Override
        void release() {
            for (Texture texture : textures) {
                if (texture.deleteAfterUse && texture.texId != 0) {
                    GLES20.glDeleteTextures(1, new int[]{texture.texId}, 0);
                    texture.texId = 0;
                }
            }
        }

        /**
         * Array counts come from the value's length: type 220 with 6 floats sets 3 vec2, and type
         * 240 with 10 floats sets 2 vec4, the integer division dropping the last 2 floats.
         */
        static void setUniform(int location, int type, Object value) {
            switch (type) {
                case 10:
                    GLES20.glUniform1i(location, ((Number) value).intValue());
                    break;
                case 21:
                    GLES20.glUniform1f(location, ((Number) value).floatValue());
                    break;
                case 22:
                    GLES20.glUniform2fv(location, 1, (float[]) value, 0);
                    break;
                case 24:
                    GLES20.glUniform4fv(location, 1, (float[]) value, 0);
                    break;
                case 33:
                    // transpose is false, so the float[] must be column major.
                    GLES20.glUniformMatrix3fv(location, 1, false, (float[]) value, 0);
                    break;
                case 34:
                    GLES20.glUniformMatrix4fv(location, 1, false, (float[]) value, 0);
                    break;
                case 205:
                    GLES20.glUniform1iv(location, ((int[]) value).length, (int[]) value, 0);
                    break;
                case 210:
                    GLES20.glUniform1fv(location, ((float[]) value).length, (float[]) value, 0);
                    break;
                case 220:
                    GLES20.glUniform2fv(location, ((float[]) value).length / 2, (float[]) value, 0);
                    break;
                case 240:
                    GLES20.glUniform4fv(location, ((float[]) value).length / 4, (float[]) value, 0);
                    break;
                default:
                    // Thrown on the worker inside render, so it comes back in Result.throwable.
                    throw new IllegalArgumentException("Unknown uniform type " + type);
            }
        }
    }

    /**
     * Passes a_OutCoordinate through unchanged, so GL interpolates it across the quad and each
     * fragment gets its own output position. All programs share this source, but it is compiled
     * anew for each uid.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 a_Position;\n" +
            "attribute vec2 a_OutCoordinate;\n" +
            "varying vec2 v_OutCoordinate;\n" +
            "void main() {\n" +
            "    v_OutCoordinate = a_OutCoordinate;\n" +
            "    gl_Position = vec4(a_Position, 0.0, 1.0);\n" +
            "}\n";

    /**
     * Null while not running. It is read and replaced only under the class lock, and replaced only
     * by start and stop.
     */
    private static ExecutorService executor;

    // owned by the worker thread
    private static EGLDisplay display;
    private static EGLContext context;
    private static EGLSurface surface;
    /**
     * Maps uid to GL program id. It is touched only on the worker thread, which is why a plain
     * HashMap is enough.
     */
    private static final HashMap<Long, Integer> programs = new HashMap<>();
    /**
     * Keyed by fboId, the id readUnlock receives.
     */
    private static final HashMap<Integer, GLFrameBuffer> lockedFrameBuffers = new HashMap<>();

    /**
     * Starts the worker thread and its GL context, if not running; the GL limits are known when
     * this returns.
     */
    public static synchronized void start(Context context) {
        // synchronized, so two callers cannot start two workers.
        if (executor != null) {
            return;
        }
        ExecutorService started = Executors.newSingleThreadExecutor();
        try {
            // initGL must run on the worker itself because an EGL context is current per thread.
            // get() waits for it, and its memory effects make maxTextureSize visible to the
            // caller.
            started.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    initGL();
                    return null;
                }
            }).get();
            // Published only after init succeeds. On failure the thread is shut down, the error is
            // only logged, and executor stays null, so later runs report "not started".
            executor = started;
        } catch (InterruptedException | ExecutionException e) {
            started.shutdown();
            Log.e(TAG, "GL worker could not start: " + e);
        }
    }

    /**
     * Frees the programs and the GL context and ends the worker thread.
     */
    public static synchronized void stop() {
        if (executor == null) {
            return;
        }
        ExecutorService stopping = executor;
        // Cleared first, so new runs and readUnlock calls see no worker instead of queuing behind
        // releaseGL. Tasks submitted earlier still run before it, since the single thread takes
        // them in order.
        executor = null;
        try {
            stopping.submit(new Callable<Void>() {
                @Override
                public Void call() {
                    releaseGL();
                    return null;
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "GL worker stop: " + e);
        }
        // After release the thread has no work left, and shutdown lets it end.
        stopping.shutdown();
    }

    public static Result runProgram(Task task, String taskItemName, Program program, int width, int height) {
        return runProgram3(task, taskItemName, program, width, height, DEFAULT_TILE_SIZE, RunMode.BITMAP);
    }

    /**
     * Draws the program over a width x height output, in tiles of tileSize x tileSize; the task's
     * item taskItemName gets the progress after each tile (and stops the run when canceled).
     * Failures come back in Result.throwable.
     */
    public static Result runProgram3(final Task task, final String taskItemName, final Program program,
                                     final int width, final int height, final int tileSize, final RunMode mode) {
        // Snapshot under the lock; the run then uses this worker even if stop clears the field
        // meanwhile.
        ExecutorService worker;
        synchronized (GLFrameBufferWorker.class) {
            worker = executor;
        }
        Result result = new Result();
        if (worker == null) {
            result.throwable = new IllegalStateException("GL worker not started");
            return result;
        }
        // The caller blocks until the render ends. Calling this from code already on the worker,
        // such as a getCode or apply, would wait on itself forever.
        Future<Result> future = worker.submit(new Callable<Result>() {
            @Override
            public Result call() {
                return render(task, taskItemName, program, width, height, tileSize, mode);
            }
        });
        try {
            // render already puts its own failures into the Result; the catches below cover a
            // failure escaping render and an interrupted wait.
            return future.get();
        } catch (ExecutionException e) {
            result.throwable = e.getCause();
        } catch (InterruptedException e) {
            // Only the wait ends: the future is not canceled, so the render still runs on the
            // worker and its result is dropped.
            result.throwable = e;
        }
        return result;
    }

    /**
     * Runs the per-pixel program of the raw resource programName (after the code given): the
     * bitmaps are u_Tex0, u_Tex1 ..., placed by their transforms or, without, fitted to the
     * output. setArgs adds the program's own uniforms.
     */
    public static Bitmap runPerPixelProgram(final EvalContext evalContext, Bitmap[] textures, float[][] transforms,
                                            final String code, final String programName, long uid,
                                            TypedThunk1<Program> setArgs, int width, int height, int tileSize) {
        // Looks up the raw resource by name on the worker, puts code before its text, and passes
        // the whole through decodeLines. It runs only when the uid is not compiled yet.
        DefaultProgram program = new DefaultProgram(new Generator<String>() {
            @Override
            public String eval() {
                Context context = evalContext.context;
                InputStream stream = context.getResources().openRawResource(
                        context.getResources().getIdentifier(programName, "raw", context.getPackageName()));
                try {
                    return GLUtilities.decodeLines(code + "\n" + Files.inputStreamToString(stream), evalContext);
                } catch (IOException e) {
                    throw new RuntimeException("Could not load shader program " + programName, e);
                }
            }
        });
        // Later runs with this uid reuse the first compiled code, so one uid must always go with
        // the same code and programName.
        program.setUid(uid);
        // For example, 1200 x 800 gives 1.5.
        float outRatio = width / (float) height;
        program.add("u_outDim", 22, new float[]{width, height});
        program.add("u_AspectRatio", 21, outRatio);
        // A new Matrix3f is the identity.
        program.add("u_ViewTransform", 33, new Matrix3f().getArray());
        // These zeros are defaults; setArgs runs later, so uniforms it adds under the same names
        // are set after these and win.
        program.add("u_BlendType", 10, 0);
        program.add("u_Antialias", 10, 0);
        program.add("u_LocusMode", 10, 0);
        for (int i = 0; i < textures.length; i++) {
            float[] transform;
            if (transforms != null && transforms[i] != null) {
                transform = transforms[i];
            } else {
                // -ratio..ratio x -1..1 onto the texture, the picture fitted inside the output
                float inRatio = textures[i].getWidth() / (float) textures[i].getHeight();
                Matrix3f fit = new Matrix3f();
                // Matrix3f's scale and translate post-multiply, so a point is first scaled by
                // scale, then shifted by (inRatio, 1), then scaled by (0.5/inRatio, 0.5). With
                // output 1200 x 800 (1.5) and picture 2000 x 1000 (2), scale is 4/3, and the
                // output's right edge x = 1.5 becomes 2, then 4, then 1.
                fit.scale(0.5f / inRatio, 0.5f);
                fit.translate(inRatio, 1f);
                // A picture no wider in ratio than the output keeps scale 1, and x from -inRatio
                // to inRatio maps to 0..1 over the full height.
                float scale = Math.max(1f, inRatio / outRatio);
                fit.scale(scale, scale);
                transform = fit.getArray();
            }
            // Texture i goes on unit i, so the shader reads it as u_Tex{i}.
            program.addTexture(i, textures[i], transform);
        }
        // Called after the defaults, so its uniforms can override them.
        setArgs.eval(program);
        Result result = runProgram3(evalContext.task, programName, program, width, height, tileSize, RunMode.BITMAP);
        // Runtime failures, a canceled task among them, are rethrown as they are; others are
        // wrapped.
        if (result.throwable instanceof RuntimeException) {
            throw (RuntimeException) result.throwable;
        }
        if (result.throwable != null) {
            throw new RuntimeException(result.throwable);
        }
        return result.bitmap;
    }

    /**
     * Gives back a framebuffer kept by a FBO run, with its texture.
     */
    public static void readUnlock(final int fboId) {
        ExecutorService worker;
        synchronized (GLFrameBufferWorker.class) {
            worker = executor;
        }
        // With no worker there is nothing to delete: releaseGL deleted every locked framebuffer.
        if (worker == null) {
            return;
        }
        // Posted but not waited for, so the deletion happens after any run queued before it. An
        // unknown or already freed fboId does nothing, because remove gives null.
        worker.submit(new Runnable() {
            @Override
            public void run() {
                GLFrameBuffer frameBuffer = lockedFrameBuffers.remove(fboId);
                if (frameBuffer != null) {
                    frameBuffer.delete(true);
                }
            }
        });
    }

    // ------------------------------------------------------------------ worker thread

    private static void initGL() {
        // Exceptions here reach start as ExecutionException.
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The EGL major and minor versions are written to version[0] and version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        EGL14.eglBindAPI(EGL14.EGL_OPENGL_ES_API);
        // Asks for an RGBA 8-bit config that supports ES 2 and pbuffers; only the first match is
        // taken.
        int[] configAttributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("No EGL config for OpenGL ES 2 pbuffers");
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // A 1 x 1 pbuffer just so the context can be made current; output goes to framebuffer
        // objects.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new IllegalStateException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
        maxTextureSize = value[0];
        GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, value, 0);
        // This counts vec4 slots shared by all uniforms of a fragment program.
        maxArraySize = value[0];
        Log.d(TAG, "GL worker started: max texture size " + maxTextureSize + ", max array size " + maxArraySize);
    }

    /**
     * The GL objects are deleted while the context is still current, before it is unbound and
     * destroyed.
     */
    private static void releaseGL() {
        for (GLFrameBuffer frameBuffer : lockedFrameBuffers.values()) {
            frameBuffer.delete(true);
        }
        lockedFrameBuffers.clear();
        for (int programId : programs.values()) {
            GLES20.glDeleteProgram(programId);
        }
        programs.clear();
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
    }

    /**
     * The order matters: program, framebuffer, viewport, glUseProgram, apply, then the quad, since
     * apply's glUniform calls need the program in use.
     */
    private static Result render(Task task, String taskItemName, Program program, int width, int height,
                                 int tileSize, RunMode mode) {
        Result result = new Result();
        GLFrameBuffer frameBuffer = new GLFrameBuffer();
        try {
            int programId = getProgram(program);
            frameBuffer.create(width, height);
            // The viewport covers the whole output, so the quad always spans all of it and each
            // scissor only limits which pixels are written.
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(programId);
            program.apply(programId);
            bindQuad(programId, width / (float) height);

            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            // Ceiling division: width 1000 with tile 512 gives 2.
            int tilesX = (width + tileSize - 1) / tileSize;
            int tilesY = (height + tileSize - 1) / tileSize;
            int done = 0;
            for (int y = 0; y < height; y += tileSize) {
                for (int x = 0; x < width; x += tileSize) {
                    // The last column and row are cut to what remains: x = 512 with width 1000
                    // gives a tile 488 wide.
                    GLES20.glScissor(x, y, Math.min(tileSize, width - x), Math.min(tileSize, height - y));
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    // Waits for each tile, so every progress report follows finished work.
                    GLES20.glFinish();
                    done++;
                    if (task != null) {
                        // Four tiles report 0.25, 0.5, 0.75 and 1. A throw from reportProgress, as
                        // on a canceled task, lands in the catch below.
                        task.reportProgress(taskItemName, done / (float) (tilesX * tilesY));
                    }
                }
            }
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

            switch (mode) {
                case BITMAP:
                    result.bitmap = frameBuffer.readBitmap();
                    frameBuffer.delete(true);
                    break;
                case TEXTURE:
                    result.texId = frameBuffer.texId;
                    // texId is handed back as the result, so the flag passed here is false.
                    frameBuffer.delete(false);
                    break;
                case FBO:
                    result.fboId = frameBuffer.fboId;
                    result.texId = frameBuffer.texId;
                    // Kept under its fboId until readUnlock or releaseGL.
                    lockedFrameBuffers.put(frameBuffer.fboId, frameBuffer);
                    break;
            }
        } catch (Throwable t) {
            // The failure may come mid-loop with scissoring on; it is turned off so later GL work
            // on this context is not clipped to the last tile.
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
            // Only a framebuffer that has an id is deleted.
            if (frameBuffer.fboId != 0) {
                frameBuffer.delete(true);
            }
            result.throwable = t;
        } finally {
            // Runs on success and on failure alike, deleting textures uploaded from bitmaps and
            // those marked deleteAfterUse.
            program.release();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        return result;
    }

    /**
     * The compiled program of this uid, compiled from the program's code the first time.
     */
    private static int getProgram(Program program) {
        // A cache hit skips getCode entirely.
        Integer programId = programs.get(program.getUid());
        if (programId != null) {
            return programId;
        }
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, program.getCode());
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vertexShader);
        GLES20.glAttachShader(id, fragmentShader);
        GLES20.glLinkProgram(id);
        // Shaders attached to a program are only flagged here; GL frees them together with the
        // program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        // On link failure nothing is cached, so the next run with this uid compiles again.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(id);
            GLES20.glDeleteProgram(id);
            throw new IllegalStateException("GL program does not link: " + log);
        }
        programs.put(program.getUid(), id);
        return id;
    }

    private static int compile(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile deletes the shader, and its info log goes into the exception.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("GL shader does not compile: " + log);
        }
        return shader;
    }

    /**
     * glVertexAttribPointer with a client buffer reads it at draw time, so these static fields
     * keep the buffers reachable through the draws.
     */
    private static FloatBuffer positions;
    private static FloatBuffer outCoordinates;

    /**
     * The quad over the whole output: clip corners, and the output coordinates they stand for.
     */
    private static void bindQuad(int programId, float aspectRatio) {
        positions = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
        // Clip corner (-1, -1) pairs with (-aspectRatio, -1); for 1200 x 800, x runs from -1.5 to
        // 1.5 and y from -1 to 1.
        outCoordinates = floats(-aspectRatio, -1f, aspectRatio, -1f, -aspectRatio, 1f, aspectRatio, 1f);
        int position = GLES20.glGetAttribLocation(programId, "a_Position");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions);
        int outCoordinate = GLES20.glGetAttribLocation(programId, "a_OutCoordinate");
        // A program that does not read v_OutCoordinate may lose the attribute at link time and get
        // -1, so it is skipped. a_Position always feeds gl_Position, so it always has a location.
        if (outCoordinate >= 0) {
            GLES20.glEnableVertexAttribArray(outCoordinate);
            GLES20.glVertexAttribPointer(outCoordinate, 2, GLES20.GL_FLOAT, false, 0, outCoordinates);
        }
    }

    private static FloatBuffer floats(float... values) {
        // Direct and in native order because GL reads the raw memory; 4 bytes per float, and
        // position is reset so GL reads from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
