/*
 * Builds a picture of 8-pixel colour blocks and measures how much each Distort type moves it.
 * moved compares each result point with the source at the same relative place, skipping points
 * near a block edge. changed compares two results of one size. The whirl, taken as the fourth
 * type, must turn the middle but keep the corners and the centre point. The intensity selector is
 * then set to 0 and the test waits for a new result, which must equal the source. Every type must
 * then change that plain result by over 1%.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bravotec.gui.FluidSelector;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.ui.AppDriver;
import com.bravotec.paplib.ui.Parameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Distort group through the app: every type moves pixels; the whirl turns only inside its lens. */
@RunWith(RobolectricTestRunner.class)
public class DistortGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 8 px blocks of four colours, so a moved block shows at a block centre. */
    static Bitmap blocks(int w, int h) {
        // Five colours are chosen by block: (x/8 + 2*(y/8) + (x/8)*(y/8)) mod 5. For example,
        // block (1, 2) gives 1 + 4 + 2 = 7, which is index 2.
        int[] colors = {0xffffc800, 0xff00a0ff, 0xff00c850, 0xffff3030, 0xff202020};
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                px[y * w + x] = colors[(x / 8 + 2 * (y / 8) + (x / 8) * (y / 8)) % colors.length];
            }
        }
        // The array is row-major, y * w + x, as createBitmap reads it with a stride of w.
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** The colour at the fractions fx, fy of the bitmap's width and height. */
    static int at(Bitmap b, double fx, double fy) {
        // A fraction from 0 to 1 maps to pixels 0 to size - 1. For example, 0.5 of 328 columns is
        // column 163.
        return b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1)));
    }

    static boolean near(int a, int b) {
        // Shifts 0, 8 and 16 compare blue, green and red and ignore alpha; each channel may differ
        // by up to 24.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((a >> shift) & 255) - ((b >> shift) & 255)) > 24) {
                return false;
            }
        }
        return true;
    }

    /**
     * The share of the result's points, within the fractions fx0..fx1, fy0..fy1, that show another
     * colour than the source at the same place, counting only places more than a source pixel away
     * from a block's edge (where an enlargement may blend).
     */
    static double moved(Bitmap source, Bitmap result, double fx0, double fy0, double fx1, double fy1) {
        int sw = source.getWidth(), sh = source.getHeight(), rw = result.getWidth(), rh = result.getHeight();
        int[] src = new int[sw * sh];
        source.getPixels(src, 0, sw, 0, 0, sw, sh);
        int[] res = new int[rw * rh];
        result.getPixels(res, 0, rw, 0, 0, rw, rh);
        int counted = 0, differing = 0;
        // Only every other row and column of the region is sampled.
        for (int y = (int) (fy0 * rh); y < fy1 * rh; y += 2) {
            for (int x = (int) (fx0 * rw); x < fx1 * rw; x += 2) {
                // Maps the result pixel's centre into the source, so results of another size are
                // compared at the same relative place.
                double sx = (x + 0.5) * sw / rw, sy = (y + 0.5) * sh / rh;
                int c = src[(int) sy * sw + (int) sx];
                boolean inside = true;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Checks the 3x3 source neighbourhood, clamped at the borders. The point
                        // counts only if all nine pixels have its colour.
                        int nx = Math.max(0, Math.min(sw - 1, (int) sx + dx)), ny = Math.max(0, Math.min(sh - 1, (int) sy + dy));
                        inside &= src[ny * sw + nx] == c;
                    }
                }
                if (!inside) {
                    continue;
                }
                counted++;
                if (!near(c, res[y * rw + x])) {
                    differing++;
                }
            }
        }
        // max(1, counted) gives 0, not NaN, when no point qualifies.
        return differing / (double) Math.max(1, counted);
    }

    /** The share of pixels that differ between two results of the same size. */
    static double changed(Bitmap a, Bitmap b) {
        int w = a.getWidth(), h = a.getHeight();
        // Both results must have the same size, or the pixel-by-pixel comparison below would not
        // line up.
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
        int[] pa = new int[w * h], pb = new int[w * h];
        a.getPixels(pa, 0, w, 0, 0, w, h);
        b.getPixels(pb, 0, w, 0, 0, w, h);
        int differing = 0;
        for (int i = 0; i < pa.length; i++) {
            if (!near(pa[i], pb[i])) {
                differing++;
            }
        }
        return differing / (double) pa.length;
    }

    @Test
    public void theWhirlTurnsInsideItsLensOnlyAndEveryTypeMovesPixels() throws Exception {
        // 328x248 gives 41 by 31 whole blocks of 8 pixels.
        Bitmap source = blocks(328, 248);
        AppDriver app = new AppDriver(source, folder.getRoot());
        EffectType[] types = app.group("Distort");
        // The whirl is expected at index 3 of the group, and the name check catches any change in
        // order.
        EffectType whirl = types[3];
        assertEquals("Whirl", whirl.name);

        // The whirl's lens is 0.75 picture half-heights round the centre: it turns the picture
        // there and leaves the corners and the centre point as they were.
        Bitmap turned = app.apply(whirl);
        // In the middle 30% by 40% of the picture, more than 30% of the qualifying points must
        // differ from the source.
        assertTrue(moved(source, turned, 0.35, 0.3, 0.65, 0.7) > 0.3);
        // Both corner regions, 10% on a side, must have no differing point at all.
        assertEquals(0, moved(source, turned, 0.02, 0.02, 0.12, 0.12) + moved(source, turned, 0.88, 0.88, 0.98, 0.98), 0);
        // The centre point keeps its colour, since a turn about the centre leaves it in place.
        assertTrue(near(at(source, 0.5, 0.5), at(turned, 0.5, 0.5)));

        // Intensity 0 on the parameters' intensity selector gives the source back.
        FluidSelector intensity = (FluidSelector) app.main.functionalViewGroups.get(Parameters.Utils_2.getINTENSITY_RELATIVE()).getSelector();
        intensity.changeSelection(0f);
        // Waits for a result other than the whirled one, since the change is applied
        // asynchronously.
        Bitmap plain = app.waitForResult(turned);
        assertEquals(0, moved(source, plain, 0.02, 0.02, 0.98, 0.98), 0);

        // Every type of the group, as it starts, moves pixels of the picture.
        for (EffectType type : types) {
            // Every type is compared with the plain result, so each result must have its size.
            assertTrue(type.name, changed(plain, app.apply(type)) > 0.01);
        }
    }
}
