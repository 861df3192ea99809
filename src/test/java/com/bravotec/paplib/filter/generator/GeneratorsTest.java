/*
 * Runs the CPU generators NoiseImage, RandomTriangleImage and SpirographImage through the
 * Evaluator on a blank 400x300 source and checks that each picture keeps the source's shape within
 * a 200x150 pixel budget. eval sets the source, evaluates, writes a PNG and checks the size.
 * colors collects a sample of a picture's distinct colours for the content checks.
 */
package com.bravotec.paplib.filter.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.Evaluator;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.Value;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

/** The CPU generators on a graph source, evaluated by the Evaluator: pictures of the source's shape. */
@RunWith(RobolectricTestRunner.class)
public class GeneratorsTest {

    static Bitmap eval(Filter generator, String pngName) throws Exception {
        // The source bitmap is blank; the test checks only that its 400x300 shape carries into the
        // result.
        generator.setArg("source", new Constant(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        Task task = new Task() {
            @Override
            public void run() {
            }
        };
        EvalContext context = new EvalContext(null, task);
        // 30000 pixels at 4:3 is 200x150, half of each side of the source.
        context.maxBitmapSize = 200 * 150;
        Value v = new Evaluator().eval(generator, task, context);
        assertFalse(String.valueOf(v.getValue()), v.isError());
        Bitmap b = (Bitmap) v.getValue();
        new File("/tmp/core").mkdirs();
        try (FileOutputStream out = new FileOutputStream("/tmp/core/" + pngName + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the source's 4:3 shape within the pixel budget
        assertEquals(200, b.getWidth());
        // Width over height must be within 0.02 of 4/3: a height of 149 passes (1.342), but 147
        // does not (1.361).
        assertEquals(4 / 3f, b.getWidth() / (float) b.getHeight(), 0.02f);
        return b;
    }

    static HashSet<Integer> colors(Bitmap b) {
        HashSet<Integer> colors = new HashSet<>();
        // Every third pixel each way gives about 67 * 50 = 3350 samples for a 200x150 picture, so
        // more than 1000 distinct colours means many samples must differ.
        for (int y = 0; y < b.getHeight(); y += 3) {
            for (int x = 0; x < b.getWidth(); x += 3) {
                colors.add(b.getPixel(x, y));
            }
        }
        return colors;
    }

    @Test
    public void generatorsDrawOnTheSourceShape() throws Exception {
        Bitmap noise = eval(new NoiseImage(), "noise");
        assertTrue(colors(noise).size() > 1000);
        // The noise is opaque, with alpha 0xFF.
        assertEquals(0xFF, Color.alpha(noise.getPixel(10, 10)));

        // 100 coloured triangles on a transparent ground, cached apart from the noise
        RandomTriangleImage triangleImage = new RandomTriangleImage();
        HashSet<Integer> triangles = colors(eval(triangleImage, "triangles"));
        NoiseImage noiseImage = new NoiseImage();
        // The noise gets the same source object as the triangles, so a different SHA1 can only
        // come from the kind of generator.
        noiseImage.setArg("source", triangleImage.getArg("source"));
        assertNotEquals(noiseImage.getSHA1(), triangleImage.getSHA1());
        assertTrue(triangles.contains(Color.TRANSPARENT));
        assertTrue(triangles.size() > 20);

        // a light curve on black
        Bitmap spirograph = eval(new SpirographImage(), "spirograph");
        // The centre (100, 75) of a 200x150 result stays black.
        assertEquals(Color.BLACK, spirograph.getPixel(100, 75));
        int light = 0;
        for (int y = 0; y < spirograph.getHeight(); y++) {
            for (int x = 0; x < spirograph.getWidth(); x++) {
                // Counts pixels whose red channel is over 64; more than 300 of the 30000 must be
                // lit.
                light += Color.red(spirograph.getPixel(x, y)) > 64 ? 1 : 0;
            }
        }
        assertTrue("light pixels: " + light, light > 300);
    }
}
