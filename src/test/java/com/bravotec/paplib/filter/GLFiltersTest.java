/*
 * Renders GL filters through the Evaluator on a small four-coloured picture, checks the results
 * pixel by pixel, and checks the rules ImageTransformGL uses to size its output. eval builds one
 * library activity per test instance with antialiasing on, evaluates a filter under a W*H pixel
 * budget and writes each result to a PNG. modelMirror and AxialSymmetryGL.Companion.create build
 * the filter graphs under test. outputSizeFollowsHardSizeThenSourceThenRatio changes the static
 * GLFrameBufferWorker.maxTextureSize and restores it, and stopWorker ends the shared GL worker
 * once the class is done.
 */
package com.bravotec.paplib.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings.Secure;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.mirror.AxialSymmetryGL;
import com.bravotec.paplib.filter.mirror.BasicSymmetryGL;
import com.bravotec.paplib.model.Shapes;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.paplib.ui.PapActivityStartTest;
import com.bravotec.util.Dimensions;
import com.bravotec.util.GLFrameBufferWorker;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** GL filters evaluated by the Evaluator, their shaders read from res/raw and rendered by Mesa. */
@RunWith(RobolectricTestRunner.class)
public class GLFiltersTest {

    /**
     * Also the pixel budget in eval: 160 * 120 = 19200 pixels, so a square result comes out
     * 138x138 (138 * 138 = 19044, while 139 * 139 = 19321 is over).
     */
    static final int W = 160, H = 120;

    /**
     * The worker is static, so it is stopped once after all tests of the class rather than after
     * each one.
     */
    @AfterClass
    public static void stopWorker() {
        GLFrameBufferWorker.stop();
    }

    /** Red, green / blue, yellow quarters, with a white square in the top left one. */
    static Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // Quarter i lies at column i % 2 and row i / 2, each W/2 by H/2: 0 red (0,0)-(80,60),
            // 1 green (80,0)-(160,60), 2 blue (0,60)-(80,120), 3 yellow (80,60)-(160,120).
            c.drawRect((i % 2) * W / 2, (i / 2) * H / 2, (i % 2 + 1) * W / 2, (i / 2 + 1) * H / 2, p);
        }
        p.setColor(Color.WHITE);
        // The white square, x 50..70 and y 20..40, lies inside the red quarter and gives one spot
        // that a mirror or axial filter must move or reflect.
        c.drawRect(50, 20, 70, 40, p);
        return b;
    }

    /**
     * Built on the first eval call and reused by later calls in the same test, as JUnit makes a
     * new instance for each test method.
     */
    PapActivity activity;

    /** A full render, in the library's activity, with the antialiasing setting on. */
    Bitmap eval(Filter effect, String pngName) throws Exception {
        if (activity == null) {
            // An ANDROID_ID is written before the activity is built, so the activity starts with
            // one in place.
            Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
            activity = Robolectric.buildActivity(PapActivityStartTest.TestActivity.class).setup().get();
            activity.getModel().settings.useAntialiasing = true;
        }
        // The task's run is empty; the evaluator only receives it as the task the work belongs to.
        Task task = new Task() {
            @Override
            public void run() {
            }
        };
        EvalContext context = new EvalContext(activity, task);
        // Caps the result's area; the GL filters choose their output size from it, as
        // outputSizeFollowsHardSizeThenSourceThenRatio checks.
        context.maxBitmapSize = W * H;
        Value v = new Evaluator().eval(effect, task, context);
        // An error value fails the test with the value itself as the message.
        assertFalse(String.valueOf(v.getValue()), v.isError());
        Bitmap b = (Bitmap) v.getValue();
        // mkdirs comes first because FileOutputStream does not create missing folders.
        new File("/tmp/glf").mkdirs();
        try (FileOutputStream out = new FileOutputStream("/tmp/glf/" + pngName + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return b;
    }

    /** The model's mirror: BasicSymmetryGL with the arguments MirrorModel.resetHorizontalMirror/resetVerticalMirror set. */
    static Filter modelMirror(Filter pre, boolean horizontal) {
        Filter f = new BasicSymmetryGL();
        f.setArg("source", pre);
        f.setArg("orientation", new Constant(horizontal));
        f.setArg("aspect_ratio", new Constant(1.0f));
        f.setArg("offset_x", new Constant(0f));
        f.setArg("offset_y", new Constant(0f));
        f.setArg("flip_x1", new Constant(false));
        f.setArg("flip_y1", new Constant(false));
        // Only the second half is flipped, along the axis that splits the result: x for a
        // horizontal mirror, y for a vertical one, which makes the two halves reflections of each
        // other.
        f.setArg("flip_x2", new Constant(horizontal));
        f.setArg("flip_y2", new Constant(!horizontal));
        f.setArg("scale", new Constant(1.0f));
        return f;
    }

    @Test
    public void mirrorsRenderMirroredPictures() throws Exception {
        Filter pre = new Identity(new Constant(picture()));
        // The source alone is rendered too, as a PNG beside the mirrors; nothing about it is
        // asserted.
        eval(pre, "source");

        // horizontal: a square of the picture's middle on the left, its reflection on the right
        Bitmap h = eval(modelMirror(pre, true), "model_horizontal_mirror");
        // Aspect ratio 1 under the 19200-pixel budget gives the 138x138 square.
        assertEquals(138, h.getWidth());
        assertEquals(138, h.getHeight());
        assertEquals(Color.RED, h.getPixel(5, 10));
        assertEquals(Color.GREEN, h.getPixel(60, 10));
        assertEquals(Color.GREEN, h.getPixel(77, 10));
        assertEquals(Color.RED, h.getPixel(132, 10));
        assertEquals(Color.BLUE, h.getPixel(132, 120));
        // Samples every 7th column of the left half and every 9th row, each pixel against its
        // partner across the middle, e.g. column 7 against column 130.
        for (int x = 0; x < 69; x += 7) {
            for (int y = 0; y < 138; y += 9) {
                assertEquals(x + "," + y, h.getPixel(x, y), h.getPixel(137 - x, y));
            }
        }

        // vertical: the top half shows the picture's middle band, the bottom half its reflection
        Bitmap v = eval(modelMirror(pre, false), "model_vertical_mirror");
        assertEquals(Color.RED, v.getPixel(10, 5));
        assertEquals(Color.BLUE, v.getPixel(10, 60));
        assertEquals(Color.BLUE, v.getPixel(10, 77));
        assertEquals(Color.RED, v.getPixel(10, 132));
        assertEquals(Color.GREEN, v.getPixel(130, 132));
        for (int x = 0; x < 138; x += 9) {
            for (int y = 0; y < 69; y += 7) {
                // The same check turned a quarter: row y against row 137 - y.
                assertEquals(x + "," + y, v.getPixel(x, y), v.getPixel(x, 137 - y));
            }
        }

        // axial symmetry about the vertical axis through the centre: the left half and its reflection
        Filter axial = AxialSymmetryGL.Companion.create(pre, (float) (Math.PI / 2), 0f);
        Bitmap a = eval(axial, "axial_symmetry");
        assertEquals(Color.WHITE, a.getPixel(45, 30));
        assertEquals(Color.WHITE, a.getPixel(92, 30));
        // The source's right half is green and yellow, so red at the top right and blue at the
        // bottom right show that the right half is the reflected left half.
        assertEquals(Color.RED, a.getPixel(110, 10));
        assertEquals(Color.BLUE, a.getPixel(130, 100));
    }

    /** The diagonal area presets cover the corner that their names give, as Top Rectangle covers the top. */
    @Test
    public void theDiagonalAreasLieWhereTheirNamesSay() throws Exception {
        Bitmap top = eval(Shapes.HALF_TOP.getFilter(), "area_top");
        Bitmap topLeft = eval(Shapes.HALF_TOP_LEFT.getFilter(), "area_top_left");
        int w = top.getWidth(), h = top.getHeight();
        // First the top preset must really split the picture: its sample points 2 pixels below the
        // top and 3 above the bottom, at a quarter and three quarters of the width, differ.
        assertNotEquals(top.getPixel(w / 4, 2), top.getPixel(3 * w / 4, h - 3));
        // The top-left preset must then match the top preset at both points, covering the top-left
        // point and leaving the bottom-right one as the top preset does.
        assertEquals(top.getPixel(w / 4, 2), topLeft.getPixel(w / 4, 2));
        assertEquals(top.getPixel(3 * w / 4, h - 3), topLeft.getPixel(3 * w / 4, h - 3));
    }

    static void assertSize(int width, int height, Dimensions d) {
        // Comparing "WxH" strings makes a failure show both sides at once.
        assertEquals(width + "x" + height, d.width + "x" + d.height);
    }

    @Test
    public void outputSizeFollowsHardSizeThenSourceThenRatio() {
        ImageTransformGL t = new BasicSymmetryGL();
        // maxTextureSize is a static field that the worker shares; it is pinned to 2048 so the
        // capped cases give fixed numbers, and the finally block restores it even when an
        // assertion fails.
        int maxTextureSize = GLFrameBufferWorker.maxTextureSize;
        GLFrameBufferWorker.maxTextureSize = 2048;
        try {
            // width and height given: kept, or shrunk into the budget
            assertSize(1000, 500, t.getOutputDimensions(2000, 1000, 800, 600, 500000, 1f));
            // the source size stays when the ratio is not asked or within about a pixel of it, and
            // the budget within 1% of its area; a budget of 0 keeps it whatever the ratio
            assertSize(800, 600, t.getOutputDimensions(-1, -1, 800, 600, 483000, -1f));
            // At height 600 a ratio of 1.335 asks for 801 pixels of width, within one of 800, so
            // the source size stays.
            assertSize(800, 600, t.getOutputDimensions(-1, -1, 800, 600, 480000, 1.335f));
            assertSize(800, 600, t.getOutputDimensions(-1, -1, 800, 600, 0, 1f));
            // otherwise the budget's area at the asked ratio (or the source's), no side over the
            // texture size
            assertSize(692, 692, t.getOutputDimensions(-1, -1, 800, 600, 480000, 1f));
            // Area 80000 at ratio 2: width sqrt(80000 * 2) = 400, height 200.
            assertSize(400, 200, t.getOutputDimensions(-1, -1, 800, 600, 80000, 2f));
            // At ratio 2, 16000000 pixels would be about 5657x2828, so the longer side is cut to
            // 2048 and the other follows the ratio to 1024.
            assertSize(2048, 1024, t.getOutputDimensions(-1, -1, 800, 600, 16000000, 2f));
            // no source: the ratio alone, over 1024x1024 pixels when no budget is given
            assertSize(1024, 1024, t.getOutputDimensions(-1, -1, -1, -1, 0, -1f));
            // 200 * 100 = 20000 pixels at ratio 2, with no source to keep.
            assertSize(200, 100, t.getOutputDimensions(-1, -1, -1, -1, 20000, 2f));
        } finally {
            GLFrameBufferWorker.maxTextureSize = maxTextureSize;
        }

        // external borders widen the ratio: top and bottom as parts of the full height, left and
        // right in units of it; the inner ratio undoes it
        RectF borders = new RectF(0.05f, 0.1f, 0.05f, 0.1f);
        // Traced: top and bottom take 0.1 each, so the inner 100x100 is 0.8 of the full height,
        // which is 125; left and right add (0.05 + 0.05) * 125 = 12.5 to the width, giving 112.5 /
        // 125 = 0.9.
        assertEquals(0.9f, t.getAspectRatio(-1f, 100f, 100f, borders), 1e-6f);
        // getInternalAspectRatio takes the outer 112.5x125 back to the inner ratio 1.
        assertEquals(1f, t.getInternalAspectRatio(112.5f, 125f, borders), 1e-6f);
        // An asked ratio of 2 comes back unchanged, borders or not.
        assertEquals(2f, t.getAspectRatio(2f, 100f, 100f, borders), 0f);
        // With no ratio, no source size and no borders, the result is -1.
        assertEquals(-1f, t.getAspectRatio(-1f, -1f, 0f, null), 0f);
    }
}
