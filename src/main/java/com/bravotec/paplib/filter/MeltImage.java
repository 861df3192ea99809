/*
 * Transform that melts an image by picking a random column again and again and shifting it down
 * one pixel. eval is synchronized and remembers the source SHA1, the iteration count and its own
 * result signature. When only the iteration count grows, it takes its previous output out of the
 * cache and runs just the extra steps.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

import com.bravotec.paplib.engine.Task;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Log;
import com.bravotec.util.Pair;

import java.util.HashMap;
import java.util.Random;

public class MeltImage extends ImageTransform {

    /**
     * Unseeded, so the same inputs give different pixels on each run.
     */
    public static final Random RND = new Random(); // no seed is OK !
    public static final String TAG = MeltImage.class.toString();

    /**
     * These record the last eval. A reuse is only attempted when the next source has the same
     * SHA1.
     */
    public String lastSourceSHA1 = null;
    public int lastIterations = 0;
    public String lastSHA1 = null;

    public MeltImage() {
    }

    /**
     * Returns the bitmap and whether it was reused. Reuse needs a cache, the same source SHA1, and
     * a cached Bitmap of the source's size. That entry is removed because it will be changed in
     * place. Otherwise a copy is melted so the source stays untouched.
     */
    protected Pair<Bitmap,Boolean> createOrReuseResultBitmap(Bitmap source, HashMap<String, Value> children, EvalContext evalContext) {
        if (null != lastSourceSHA1 && null != lastSHA1 && null != evalContext.cache) {
            Log.d(TAG, "MeltImage: existring last " + lastIterations);
            String sourceSHA1 = children.get("source").getSHA1();
            if (sourceSHA1.equals(lastSourceSHA1)) {
                // we can try and reuse this last value
                Value lastValue = evalContext.cache.get(lastSHA1);
                if (null != lastValue && lastValue.getValue() instanceof Bitmap) {
                    Bitmap lastBitmap = (Bitmap) lastValue.getValue();
                    if (lastBitmap.getWidth() == source.getWidth() && lastBitmap.getHeight() == source.getHeight()) {
                        // we can reuse it !
                        evalContext.cache.remove(lastSHA1);
                        return new Pair<Bitmap, Boolean>(lastBitmap, true);
                    }
                }
            }
        }

        return new Pair<Bitmap, Boolean>(Bitmaps.copy(source), false);
    }

    @Override
    public synchronized Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight, HashMap<String, Value> children, String sha1ChildTypes, EvalContext evalContext) throws EvalException {
        int iterations = getInt("iterations", children, 1);

        Pair<Bitmap,Boolean> pr = createOrReuseResultBitmap(source, children, evalContext);
        // With last 100 and now 150, 50 more steps run on the reused bitmap. With last 100 and now
        // 60, melting restarts on a fresh copy for 60 steps.
        if (pr.right && iterations < lastIterations) {
            pr = new Pair<Bitmap, Boolean>(Bitmaps.copy(source), false);
        }
        Bitmap result = pr.left;
        if (pr.right) {
            Log.d(TAG, "MeltImage: reusing from " + lastIterations + " to " + iterations);
        }

        // When continuing, only the extra iterations run; if iterations dropped below the last
        // count a fresh copy of the source is melted instead.
        run(result, pr.right ? iterations - lastIterations : iterations);

        // Recorded after the run so the next call can tell whether it can continue from this
        // result.
        lastIterations = iterations;
        lastSourceSHA1 = children.get("source").getSHA1();
        lastSHA1 = Value.getSHA1(getSignatureFromValues(children));
        return result;
    }

    @Override
    public boolean isPreviewable() {
        return false;
    }

    protected void run(Bitmap im, int iterations) {
        Log.d(TAG, "MeltImage: run " + iterations + " iterations");

        int w = im.getWidth();
        int h = im.getHeight();

        int[] buffer = new int[h];
        for (int s = 0; s < iterations; s++) {
            int x1 = RND.nextInt(w);

            // Reads the column from row 0 and writes its first h-1 pixels from row 1. A column
            // [a,b,c,d] becomes [a,a,b,c]: the bottom pixel is lost and the top one is repeated.
            im.getPixels(buffer, 0, 1, x1, 0, 1, h);
            im.setPixels(buffer, 0, 1, x1, 1, 1, h - 1);
        }
    }

    @Override
    public Filter copy() {
        // The copy starts with no last-run state, so its first eval never reuses.
        MeltImage mi = new MeltImage();
        copyChildren(mi);
        return mi;
    }

    @Override
    public String getName() {
        return "melt";
    }
}
