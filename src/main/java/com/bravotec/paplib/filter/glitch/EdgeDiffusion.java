/*
 * Glitch effect that smears colours across edges. It copies a neighbour's colour into a pixel when
 * their luminance differs by less than a threshold. eval shrinks the source to about resolution
 * squared pixels and reads it into a row-major int array. It then runs one or more neighbour-copy
 * passes chosen by mode, followed by a vertical pass and a horizontal pass that always run. The
 * result goes into a writable bitmap, which is scaled back up. Every pass rewrites the array in
 * place, so copied colours can spread across many pixels in one sweep. create builds a ready-made
 * instance.
 */
package com.bravotec.paplib.filter.glitch;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Log;

import java.util.HashMap;
import java.util.Random;

public class EdgeDiffusion extends ImageTransform {

    public static final String TAG = EdgeDiffusion.class.toString();
    public static final Random RND = new Random();
    public static final boolean USE_CHRONO = false;

    /**
     * Builds an instance with balance 0, which makes the top and left thresholds equal, and mode
     * 0. Mode 0 matches no case, so only the final vertical and horizontal passes run.
     */
    public static EdgeDiffusion create(Filter src, int resolution, float intensity) {
        final EdgeDiffusion moshImg = new EdgeDiffusion();
        moshImg.setArg("source", src);
        moshImg.setArg("intensity", intensity);
        moshImg.setArg("balance", 0f);
        moshImg.setArg("mode", 0);
        moshImg.setArg("resolution", resolution);
        return moshImg;
    }

    @Override
    public String getName() {
        return "edge_diffusion";
    }

    @Override
    public Bitmap eval(Task task, Bitmap src, float ratioWidth, float ratioHeight, HashMap<String, Value> children, String sha1Children, EvalContext evalContext) throws EvalException {
        Log.d(TAG, "$$$$$$$$$$$$$$ PixelSortedImage.eval()");

        float intensity = getFloat("intensity", children, 0f);
        float balance = getFloat("balance", children, 0f);
        final int res = getInt("resolution", children, 800);
        int mode = getInt("mode", children, 0);

        // Scale and setup
        Bitmap miniSrc = Bitmaps.scale(src, Math.min(res*res, evalContext.maxBitmapSize));

        final int w = miniSrc.getWidth();
        final int h = miniSrc.getHeight();
        // The pixel at (x, y) is b[x + y * w]. All passes below read neighbours through this
        // index, clamped at the borders.
        final int np = w * h;
        int[] b = new int[np];
        miniSrc.getPixels(b, 0, w, 0, 0, w, h);

        // Each mode also runs the passes of all the higher-numbered modes after it
        switch (mode) {
            case 1: {
                // Extend runs of similar luminance along the scan order
                int last = b[0];
                // Keeps a running anchor colour and writes it over each pixel until a pixel
                // differs from the anchor by more than the threshold; that pixel then becomes the
                // new anchor. Runs continue across row ends because the scan is linear.
                for (int ii = 0; ii < np; ii++) {
                    int pO = b[ii];
                    // Luminance spans 0..765, and 7.65 is one percent of that, so intensity is a
                    // percentage. Intensity 10 gives a threshold of 76.5.
                    if (getDiff(pO, last) > intensity * 7.65)
                        last = pO;
                    b[ii] = last;
                }
            }
            // fall through
            case 2: {
                // Take the closer of the left and top neighbours
                int thrMin = (int)(intensity * 7.65); //noise threshold
                // ratio is 1.03 to the power balance. It raises the top threshold thrA and lowers
                // the left threshold thrB by the same factor. Balance 10 gives about 1.34,
                // favouring copies from above.
                float ratio = (float) Math.pow(1.03, balance);
                float thrA = thrMin * ratio;
                float thrB = thrMin / ratio;
                int ii = 0;
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; ++x) {
                        // In column 0 the left neighbour clamps to the pixel itself, and in row 0
                        // the top one does. That gives a difference of 0, which always passes a
                        // nonzero threshold.
                        int pL = b[Math.max(0, x - 1) + y * w];
                        int pT = b[x + Math.max(0, y - 1) * w];
                        int pO = b[ii];
                        int dLO = getDiff(pO, pL); //from left
                        int dTO = getDiff(pO, pT); //from top

                        // Of the two neighbours, the one whose difference is larger relative to
                        // its own threshold is copied. Ties go to the top neighbour.
                        if (dLO < thrB || dTO < thrA)
                            b[ii] = (dLO / thrB > dTO / thrA) ? pL : pT;

                        ii++;
                    }
                }
            }
            // fall through
            case 3: {
                // Keep following the current direction (0 = left, 1 = top, -1 = none)
                int thr = (int)(intensity * 7.65); //noise threshold
                int ii = 0;
                // dir is not reset at the start of a row, so a direction chosen at the end of one
                // row carries into the next.
                int dir = -1;
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; ++x) {
                        int pL = b[Math.max(0, x - 1) + y * w];
                        int pR = b[Math.min(w - 1, x + 1) + y * w];
                        int pT = b[x + Math.max(0, y - 1) * w];
                        int pB = b[x + Math.min(h - 1, y + 1) * w];
                        int pO = b[ii];
                        int dRO = getDiff(pO, pR); //from right
                        int dBO = getDiff(pO, pB); //from bottom

                        // The test looks at the right or bottom neighbour, but the colour copied
                        // is the left or top one. A run therefore keeps going while the pixel
                        // ahead still matches.
                        if (dir == 0 && dRO < thr) {
                            b[ii] = pL;
                        } else if (dir == 1 && dBO < thr) {
                            b[ii] = pT;
                        } else if (dir == -1 && (dRO < thr || dBO < thr)) {
                            if (dRO < dBO) {
                                b[ii] = pL;
                                dir = 0;
                            } else {
                                b[ii] = pT;
                                dir = 1;
                            }
                        } else {
                            dir = -1;
                        }

                        ii++;
                    }
                }
            }
            // fall through
            case 4: {
                // SORT CURVES
                int thrMin = (int)(intensity * 7.65); //noise threshold
                float ratio = (float) Math.pow(1.03, balance);
                float thrA = thrMin * ratio;
                float thrB = thrMin / ratio;
                float maxThr = Math.max(thrA, thrB);

                int ii = 0;
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; x++) {
                        int pL = b[Math.max(0, x - 1) + y * w];
                        int pT = b[x + Math.max(0, y - 1) * w];
                        int pTR = b[Math.min(x + 1, w - 1) + Math.max(0, y - 1) * w];
                        int pO = b[ii];
                        int dLO = getDiff(pO, pL);
                        int dTO = getDiff(pO, pT);
                        int dTRO = getDiff(pO, pTR);

                        // Adds the top-right neighbour, tested against the larger of the two
                        // thresholds. Among the candidates that pass, the one with the largest
                        // relative difference wins.
                        if (dLO < thrB || dTO < thrA || dTRO < maxThr) {
                            int value;
                            if (dLO / thrB > dTO / thrA) {
                                value = (dLO / thrB > dTRO / maxThr) ? pL: pTR;
                            } else {
                                value = (dTO / thrA > dTRO / maxThr) ? pT : pTR;
                            }
                            b[ii] = value;
                        }

                        ii++;
                    }
                }
            }
            // fall through
            case 5: {
                // SORT INNER CURVES
                int thrMin = (int)(intensity * 7.65); //noise threshold
                float ratio = (float) Math.pow(1.03, balance);
                float thrA = thrMin * ratio;
                float thrB = thrMin / ratio;
                float maxThr = Math.max(thrA, thrB);
                int ii = 0;
                for (int y = 0; y < h; ++y) {
                    for (int x = 0; x < w; ++x) {
                        int pO = b[ii];
                        int pL = b[Math.max(0, x - 1) + y * w];
                        int pT = b[x + Math.max(0, y - 1) * w];
                        int pTR = b[Math.min(x + 1, w - 1) + Math.max(0, y - 1) * w];
                        int dLO = getDiff(pO, pL); //from left
                        int dTO = getDiff(pO, pT); //from top
                        int dTRO = getDiff(pO, pTR); //from top-right

                        if (dLO < thrB || dTO < thrA || dTRO < maxThr) {
                            int value;
                            // Same as the previous pass but with the comparisons reversed, so the
                            // neighbour with the smallest relative difference is copied.
                            if (dLO / thrB < dTO / thrA) {
                                value = (dLO / thrB < dTRO / maxThr) ? pL : pTR;
                            } else {
                                value = (dTO / thrA < dTRO / maxThr) ? pT : pTR;
                            }
                            b[ii] = value;
                        }

                        ii++;
                    }
                }
            }
        }

        // The thresholds are recomputed here because the passes after the switch run for every
        // mode, including those with no matching case.
        int thrMin = (int)(intensity * 7.65); //noise threshold
        float ratio = (float) Math.pow(1.03, balance);
        float thrA = thrMin * ratio;
        float thrB = thrMin / ratio;

        // SORT V
        int ii = 0;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                int d, k;
                // In row 0 the top neighbour is the pixel itself, so the first row is never
                // changed.
                k = b[x + Math.max(0, y - 1) * w];     //from top
                d = getDiff(b[ii], k);
                if (d < thrA)
                    b[ii] = k;
                ii++;
            }
        }

        // SORT H
        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                int d, k;
                k = b[Math.max(0, x - 1) + y * w];     //from left
                d = getDiff(b[x + y * w], k);
                if (d < thrB)
                    b[x + y * w] = k;
            }
        }

        // The output is built at the reduced size w by h and only then scaled to the maxBitmapSize
        // budget.
        final Bitmap outBitmap = evalContext.getWritableBitmap(evalContext.preview ? lastPreviewSHA1 : lastEvaluatedSHA1, w, h);
        outBitmap.setPixels(b, 0, w, 0, 0, w, h);

        return Bitmaps.scale(outBitmap, evalContext.maxBitmapSize);
    }

    /**
     * Sums the three channels, giving 0..765 and ignoring alpha.
     */
    public static int getLum(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    /**
     * Symmetric luminance distance in 0..765; two colours with the same channel sum count as
     * identical.
     */
    public static int getDiff(int c1, int c2) {
        return Math.abs(getLum(c1) - getLum(c2));
    }

    @Override
    public Filter copy() {
        EdgeDiffusion cpy = new EdgeDiffusion();
        copyChildren(cpy);
        return cpy;
    }
}
