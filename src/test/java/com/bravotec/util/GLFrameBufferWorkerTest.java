/*
 * Runs GL programs through GLFrameBufferWorker and checks the pixels they write. program builds a
 * DefaultProgram from a shader resource under /gl, decoded by GLUtilities with the "tex" include
 * registered before the class. The tests set textures and uniforms, run a program to a bitmap or a
 * texture, and chain a texture into a second pass. A canceled task and a shader that does not
 * compile come back in Result.throwable. Each test starts the worker, and it is stopped once after
 * the class.
 */
package com.bravotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Matrix3f;



import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.engine.TaskCanceledException;
import com.bravotec.paplib.filter.EvalContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** GL programs run by the worker, rendered by Mesa through the GL stand-in in stubs/gl. */
@RunWith(RobolectricTestRunner.class)
public class GLFrameBufferWorkerTest {

    static class RecordingTask extends Task {
        /**
         * Holds the last progress passed to reportProgress, so a test can check that a run reached
         * 1.
         */
        float lastProgress;

        @Override
        public void reportProgress(String taskItemName, float itemProgress) {
            lastProgress = itemProgress;
            super.reportProgress(taskItemName, itemProgress);
        }

        @Override
        public void run() {
        }
    }

    @BeforeClass
    public static void registerInclude() {
        // the shape of the "tex" snippet the GL filters register
        GLUtilities.addInclude("tex", args -> "uniform sampler2D u_Tex" + args.strings[0] + ";\n"
                + "uniform mat3 u_Tex" + args.strings[0] + "Transform;\n"
                + "vec2 proj" + args.strings[0] + "(vec2 coord) {\n"
                + "    return vec2(u_Tex" + args.strings[0] + "Transform * vec3(coord, 1.0));\n"
                + "}\n");
    }

    @AfterClass
    public static void stopWorker() {
        GLFrameBufferWorker.stop();
    }

    private static EvalContext evalContext(boolean preview) {
        EvalContext evalContext = new EvalContext(RuntimeEnvironment.getApplication(), new RecordingTask());
        // preview decides how includes see antialiasing: a preview context passes useAntiAliasing
        // false, as the last test checks.
        evalContext.preview = preview;
        return evalContext;
    }

    private static GLFrameBufferWorker.DefaultProgram program(String file) {
        // The code comes from a supplier that reads it from the classpath and decodes it with a
        // non-preview context; the IOException is wrapped because the supplier cannot throw it.
        GLFrameBufferWorker.DefaultProgram program = new GLFrameBufferWorker.DefaultProgram(() -> {
            try {
                return GLUtilities.getCodeFromInputStream(
                        GLFrameBufferWorkerTest.class.getResourceAsStream("/gl/" + file), evalContext(false));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Each program gets a fresh uid from GLUtilities.generateUid.
        program.setUid(GLUtilities.generateUid());
        return program;
    }

    /** -1..1 on both axes onto the 0..1 texture, as the filters fit a square picture */
    private static float[] fit() {
        Matrix3f fit = new Matrix3f();
        fit.scale(0.5f, 0.5f);
        // Matrix3f's scale and translate each multiply on the right, so a point is first moved by
        // 1 and then halved: -1 maps to 0, 0 to 0.5 and 1 to 1. In the other order, 0.5x + 1 would
        // give 0.5..1.5.
        fit.translate(1f, 1f);
        return fit.getArray();
    }

    @Test
    public void rendersAPictureThroughAProgramAndChainsTextures() {
        GLFrameBufferWorker.start(RuntimeEnvironment.getApplication());
        // The capped sizes in GLFiltersTest assume textures of at least 2048.
        assertTrue(GLFrameBufferWorker.maxTextureSize >= 2048);
        // A 2x2 picture given row by row: red and green on top, blue and white below.
        Bitmap picture = Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.WHITE},
                2, 2, Bitmap.Config.ARGB_8888);

        // first pass kept on the GL as a texture, in tiles of one pixel
        GLFrameBufferWorker.DefaultProgram first = program("picture.glsl");
        first.addTexture(0, picture, fit());
        // u_Gain is passed as int 1 here and as double 1.0 and float 1f below, all under type 21,
        // which uniformsTakeTheTypesTheFiltersPass names as float.
        first.add("u_Gain", 21, 1);
        RecordingTask task = new RecordingTask();
        GLFrameBufferWorker.Result texture = GLFrameBufferWorker.runProgram3(task, "first", first, 2, 2, 1,
                GLFrameBufferWorker.RunMode.TEXTURE);
        assertNull(texture.throwable);
        // Progress must reach 1 once the last tile is done.
        assertEquals(1f, task.lastProgress, 0f);

        // second pass reads that texture and comes back as a bitmap, the same way up
        GLFrameBufferWorker.DefaultProgram second = program("picture.glsl");
        // The second pass takes the first pass's texture by id, with its 2x2 size; the worker
        // deletes it after this use, so texture.texId must not be used again.
        second.addInMemTextureWithDeleteAfterUse(0, texture.texId, fit(), 2, 2);
        second.add("u_Gain", 21, 1.0);
        GLFrameBufferWorker.Result result = GLFrameBufferWorker.runProgram(task, "second", second, 2, 2);
        assertNull(result.throwable);
        // Each input colour at its own position shows that neither pass turned the picture over.
        assertEquals(Color.RED, result.bitmap.getPixel(0, 0));
        assertEquals(Color.GREEN, result.bitmap.getPixel(1, 0));
        assertEquals(Color.BLUE, result.bitmap.getPixel(0, 1));
        assertEquals(Color.WHITE, result.bitmap.getPixel(1, 1));
    }

    @Test
    public void uniformsTakeTheTypesTheFiltersPass() {
        GLFrameBufferWorker.start(RuntimeEnvironment.getApplication());
        GLFrameBufferWorker.DefaultProgram program = program("uniform_types.glsl");
        Matrix3f translation = new Matrix3f();
        translation.translate(3f, 0f);
        float[] mat4 = new float[16];
        // Index 13 is the y translation in OpenGL's column-major 4x4 layout.
        mat4[13] = 5f;
        program.add("u_Int", 10, 7);
        program.add("u_Float", 21, 6);
        program.add("u_Vec2", 22, new float[]{0.25f, 0.5f});
        program.add("u_Vec4", 24, new float[]{1f, 2f, 3f, 4f});
        program.add("u_Mat3", 33, translation.getArray());
        program.add("u_Mat4", 34, mat4);
        program.add("u_Ints", 205, new int[]{1, 2, 3});
        program.add("u_Floats", 210, new float[]{0f, 0.5f, 1f});
        program.add("u_Vec2s", 220, new float[]{1f, 2f, 3f, 4f});
        program.add("u_Vec4s", 240, new float[]{0f, 0f, 0f, 0f, 5f, 6f, 7f, 8f});
        program.add("u_Palette", 101, 1, Bitmap.createBitmap(new int[]{Color.RED, Color.BLUE}, 2, 1, Bitmap.Config.ARGB_8888));
        // The output is 11x1, one pixel per uniform in the order of names below, and no task is
        // passed.
        GLFrameBufferWorker.Result result = GLFrameBufferWorker.runProgram(null, "types", program, 11, 1);
        assertNull(result.throwable);
        String[] names = {"10 int", "21 float", "22 vec2", "24 vec4", "33 mat3", "34 mat4", "205 int[]",
                "210 float[]", "220 vec2[]", "240 vec4[]", "101 sampler"};
        for (int i = 0; i < names.length; i++) {
            // A pixel is green when the shader read its uniform as expected; the message gives the
            // code and GLSL type of a failing one.
            assertEquals(names[i], Color.GREEN, result.bitmap.getPixel(i, 0));
        }
    }

    @Test
    public void failuresComeBackInTheResult() {
        GLFrameBufferWorker.start(RuntimeEnvironment.getApplication());
        RecordingTask canceled = new RecordingTask();
        // The task is canceled before the run, and the worker returns TaskCanceledException in the
        // Result instead of throwing it.
        canceled.cancel();
        GLFrameBufferWorker.DefaultProgram program = program("picture.glsl");
        program.add("u_Gain", 21, 1f);
        assertTrue(GLFrameBufferWorker.runProgram(canceled, "canceled", program, 2, 2).throwable
                instanceof TaskCanceledException);

        // Shader source that does not compile, given directly without includes.
        GLFrameBufferWorker.DefaultProgram broken = new GLFrameBufferWorker.DefaultProgram(() -> "void main() { oops }");
        broken.setUid(GLUtilities.generateUid());
        Throwable throwable = GLFrameBufferWorker.runProgram(null, "broken", broken, 2, 2).throwable;
        // The compile failure also comes back in the result, with a message starting "GL shader
        // does not compile".
        assertTrue(String.valueOf(throwable), throwable.getMessage().startsWith("GL shader does not compile"));
    }

    @Test
    public void includesAreSplicedWithTheirWords() {
        GLUtilities.addInclude("fixed", "float fixedValue() { return 1.0; }");
        GLUtilities.addInclude("words", args -> "// " + String.join(",", args.strings) + " aa=" + args.useAntiAliasing);
        // Include lines may be indented, and the words after the name reach the include as
        // args.strings, here u_Centers and 20.
        String code = "a\n#include fixed\n  #include words u_Centers 20\nb";
        // Every output line ends in a newline, including the last line "b", which had none.
        assertEquals("a\nfloat fixedValue() { return 1.0; }\n// u_Centers,20 aa=true\nb\n",
                GLUtilities.decodeLines(code, evalContext(false)));
        // previews are built without the antialiasing branch
        assertTrue(GLUtilities.decodeLines("#include words", evalContext(true)).contains("aa=false"));
        try {
            // An unknown include name throws an IllegalArgumentException whose message names it.
            GLUtilities.decodeLines("#include nowhere", evalContext(false));
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("nowhere"));
        }
    }
}
