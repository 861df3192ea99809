/*
 * Builds small filter graphs on an 80 by 60 test picture split into four coloured quarters,
 * evaluates them with an Evaluator, and checks chosen pixels. Each graph feeds a Constant bitmap
 * through an Identity into the effect under test. eval fails the test on an error Value and writes
 * each result to a PNG file named after the case. The final melt check shares one Evaluator and
 * its cache across calls. It confirms that fewer iterations recompute from the source instead of
 * reusing the cached result.
 */
package com.bravotec.paplib.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.model.Shapes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** A model-like graph (source picture -> preFilter -> effect) evaluated by the Evaluator. */
@RunWith(RobolectricTestRunner.class)
public class FilterGraphTest {

    /**
     * Each quarter is 40 by 30 pixels.
     */
    static final int W = 80, H = 60;

    /** Red, green / blue, yellow quarters. */
    static Bitmap quarters() {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // For i=1 the rectangle is (40,0)-(80,30), green at top right. For i=2 it is
            // (0,30)-(40,60), blue at bottom left.
            c.drawRect((i % 2) * W / 2, (i / 2) * H / 2, (i % 2 + 1) * W / 2, (i / 2 + 1) * H / 2, p);
        }
        return b;
    }

    static Bitmap eval(Filter effect, String pngName) throws Exception {
        Task task = new Task() {
            @Override
            public void run() {
            }
        };
        EvalContext context = new EvalContext(null, task);
        Value v = new Evaluator().eval(effect, task, context);
        // On an error Value, its text becomes the failure message.
        assertFalse(String.valueOf(v.getValue()), v.isError());
        Bitmap b = (Bitmap) v.getValue();
        // The mkdirs result is ignored. If the folder cannot be made, the FileOutputStream throws
        // and the test fails.
        new File("/tmp/issue3").mkdirs();
        try (FileOutputStream out = new FileOutputStream("/tmp/issue3/" + pngName + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return b;
    }

    static Filter pre() {
        // Each call builds new nodes, so no two effects share a source object.
        return new Identity(new Constant(quarters()));
    }

    static Filter graph(Filter effect) {
        // Used for effects constructed without a source; the source is set afterwards.
        effect.setArg(Filter.SOURCE, pre());
        return effect;
    }

    @Test
    public void effectsComputeTheirPictures() throws Exception {
        // horizontal mirror: the centre strip on the left, its reflection on the right
        Bitmap h = eval((MirrorImage.create(pre(), 1f, true)), "mirror_horizontal");
        // x=30 and x=50 lie the same distance from the middle line x=40, so a reflection makes
        // them equal. The same holds for x=10 and x=70.
        assertEquals(Color.RED, h.getPixel(10, 10));
        assertEquals(Color.GREEN, h.getPixel(30, 10));
        assertEquals(Color.GREEN, h.getPixel(50, 10));
        assertEquals(Color.RED, h.getPixel(70, 10));
        // The lower row is reflected too: blue from the bottom left appears at the bottom right.
        assertEquals(Color.BLUE, h.getPixel(70, 50));
        // the second part unflipped repeats the first
        Filter copy = (MirrorImage.create(pre(), 1f, true));
        // With FLIPX2 false, the right half is not flipped. x=50 then shows what x=10 does: red
        // instead of green.
        copy.setArg(Filter.FLIPX2, false);
        assertEquals(Color.RED, eval(copy, "mirror_horizontal_copy").getPixel(50, 10));

        // vertical mirror, first part flipped left to right
        Filter vertical = (MirrorImage.create(pre(), 1f, false));
        // At x=10, the upper part is flipped by FLIPX1 and takes its colour from the right-hand
        // column (yellow at y=25). The lower part keeps the left column reflected top to bottom:
        // blue near the middle at y=35, red near the bottom at y=55.
        vertical.setArg(Filter.FLIPX1, true);
        Bitmap v = eval(vertical, "mirror_vertical_flipx1");
        assertEquals(Color.YELLOW, v.getPixel(10, 25));
        assertEquals(Color.BLUE, v.getPixel(10, 35));
        assertEquals(Color.RED, v.getPixel(10, 55));

        // cutout: outside the shape the source, inside it the source flipped left to right
        for (String shape : new String[]{CutoutMirrorImage.CIRCLE, CutoutMirrorImage.RECTANGLE}) {
            // For both shapes, the corner (3,3) lies outside the cutout and stays red. Points
            // inside show the left-right flip: green at (33,22) and blue at (47,38).
            Filter cutout = graph(new CutoutMirrorImage());
            cutout.setArg(Filter.TYPE, shape);
            cutout.setArg(Filter.FLIPX2, true);
            Bitmap c = eval(cutout, "cutout_" + shape);
            assertEquals(Color.RED, c.getPixel(3, 3));
            assertEquals(Color.GREEN, c.getPixel(33, 22));
            assertEquals(Color.BLUE, c.getPixel(47, 38));
        }

        for (String shape : new String[]{ConcentricTransformImage.CIRCLE, ConcentricTransformImage.STAR5}) {
            Filter concentric = graph(new ConcentricTransformImage());
            concentric.setArg(Filter.TYPE, shape);
            Bitmap c = eval(concentric, "concentric_" + shape);
            // The width is kept, and the corner (1,1) stays red for both shapes.
            assertEquals(W, c.getWidth());
            assertEquals(Color.RED, c.getPixel(1, 1));
        }

        Filter melt = graph(new MeltImage());
        // Three iterations keep the height but must change the picture.
        melt.setArg(Filter.ITERATIONS, 3);
        Bitmap m = eval(melt, "melt");
        assertEquals(H, m.getHeight());
        assertFalse(m.sameAs(quarters()));

        // Melting less than the time before, with the last result still cached, starts again
        // from the source.
        Task task = new Task() {
            @Override
            public void run() {
            }
        };
        Evaluator evaluator = new Evaluator();
        EvalContext context = new EvalContext(null, task);
        // The context uses the evaluator's own cache, so the melt reads the mirror result cached
        // by the first eval.
        context.cache = evaluator.cache;
        Filter mirror = MirrorImage.create(pre(), 1f, true);
        melt = new MeltImage();
        melt.setArg(Filter.SOURCE, mirror);
        melt.setArg(Filter.ITERATIONS, 200);
        Bitmap mirrored = (Bitmap) evaluator.eval(mirror, task, context).getValue();
        // Two hundred iterations alter the mirrored picture.
        assertFalse(((Bitmap) evaluator.eval(melt, task, context).getValue()).sameAs(mirrored));
        melt.setArg(Filter.ITERATIONS, 0);
        // Zero iterations after two hundred must equal the mirror again. This holds only if the
        // melt restarts from its source instead of continuing from its cached result.
        assertTrue(((Bitmap) evaluator.eval(melt, task, context).getValue()).sameAs(mirrored));

        // An area taken away from another stays opaque, whatever the blend's intensity.
        Bitmap sub = eval(Shapes.blend(pre(), pre(), Blend.SUB), "blend_sub");
        // Blending the picture with itself through SUB must leave the alpha at 0xFF.
        assertEquals(0xFF, Color.alpha(sub.getPixel(10, 10)));
    }
}
