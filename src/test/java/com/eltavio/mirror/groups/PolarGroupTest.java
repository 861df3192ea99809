/*
 * Robolectric test of the Polar group on pictures of eight coloured bands, either rows or rings,
 * built by bands. Result pixels are mapped back to band numbers by band, the nearest colour, and
 * bandAt samples a result at a radius and angle round its centre. changesRound counts band changes
 * along a circle, which is how spiral arms are counted. One test checks that every type moves the
 * bands, that Polar turns rows into rings and that a spiral's arm count follows its count
 * selector. The other checks that Inverse Polar turns rings back into rows.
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

/**
 * The Polar group through the app: polar wraps rows to circles, inverse polar unrolls circles to
 * rows, a spiral winds as many times as its count.
 */
@RunWith(RobolectricTestRunner.class)
public class PolarGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The index of a colour here is its band number.
     */
    static final int[] BANDS = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff, 0xff000000, 0xffffffff};

    /** A square picture of 8 bands of the given colours: rows, or rings round its centre. */
    static Bitmap bands(int size, boolean rings) {
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // rings: 8 bands out to 0.75 of the half size, the unit circle of the types' frame
                double d = Math.hypot(x + 0.5 - size / 2.0, y + 0.5 - size / 2.0) / (0.75 * size / 2.0);
                // Rings from d of 7/8 outwards, corners included, are all band 7; rows give 16
                // rows per band at size 128.
                int band = rings ? Math.min(7, (int) (d * 8)) : y * 8 / size;
                px[y * size + x] = BANDS[band];
            }
        }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888);
    }

    /** The band whose colour is nearest to c. */
    static int band(int c) {
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < BANDS.length; i++) {
            int distance = 0;
            // Shifts 0, 8 and 16 read blue, green and red, so alpha is ignored; the distance is
            // the sum of the channel differences.
            for (int shift = 0; shift < 24; shift += 8) {
                distance += Math.abs(((c >> shift) & 255) - ((BANDS[i] >> shift) & 255));
            }
            // The strict comparison keeps the lower band on ties.
            if (distance < bestDistance) {
                best = i;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The band at radius r (in half heights of the result) and angle a round the result's centre. */
    static int bandAt(Bitmap b, double r, double a) {
        double half = b.getHeight() / 2.0;
        // r is measured in half heights while x is centred on half the width, so circles stay
        // round on wide results; the casts truncate toward zero.
        return band(b.getPixel((int) (b.getWidth() / 2.0 + r * half * Math.cos(a)), (int) (half + r * half * Math.sin(a))));
    }

    /** How often the band changes going once round the result's centre at radius r. */
    static int changesRound(Bitmap b, double r) {
        int changes = 0;
        int last = bandAt(b, r, 0);
        // 720 half-degree steps; the last one returns to angle 2π, so a change back into the
        // starting band is counted too.
        for (int i = 1; i <= 720; i++) {
            int current = bandAt(b, r, i * Math.PI / 360);
            if (current != last) {
                changes++;
            }
            last = current;
        }
        return changes;
    }

    static EffectType type(EffectType[] types, String name) {
        for (EffectType type : types) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        // An unknown name fails the test at once, with the name in the message.
        throw new IllegalArgumentException(name);
    }

    @Test
    public void polarWrapsRowsToCirclesAndSpiralsWindAsOftenAsTheirCount() throws Exception {
        Bitmap source = bands(128, false);
        AppDriver app = new AppDriver(source, folder.getRoot());
        EffectType[] types = app.group("Polar");

        // Every type moves the bands.
        for (EffectType type : types) {
            Bitmap result = app.apply(type);
            int moved = 0;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    double fx = (x + 0.5) / 16, fy = (y + 0.5) / 16;
                    // A 16x16 grid of points at the same relative places in the result and the
                    // 128-pixel source; more than 25 of the 256 must change band.
                    if (band(result.getPixel((int) (fx * result.getWidth()), (int) (fy * result.getHeight()))) != band(source.getPixel((int) (fx * 128), (int) (fy * 128)))) {
                        moved++;
                    }
                }
            }
            assertTrue(type.name, moved > 25);
        }

        // The top row goes to the centre and the bottom one to the frame's unit circle, 0.75 half
        // heights out: each band is a ring, the same all round.
        Bitmap polar = app.apply(type(types, "Polar"));
        for (int k = 0; k < 8; k++) {
            for (int i = 0; i < 12; i++) {
                // (k+0.5)/8*0.75 is the middle of ring k, 12 angles 30° apart starting at 0.3
                // radians.
                assertEquals("band " + k + " at " + i, k, bandAt(polar, (k + 0.5) / 8 * 0.75, 0.3 + i * Math.PI / 6));
            }
        }

        // Spiral A: its count of arms, each one picture height, cross a circle round the centre;
        // the picture has two halves of 4 bands, so each arm changes bands 8 times.
        EffectType spiral = type(types, "Spiral A");
        // 4 arms with 8 changes each give 32 changes.
        assertEquals(4 * 8, changesRound(app.apply(spiral), 0.5));
        FluidSelector count = (FluidSelector) app.main.functionalViewGroups.get(Parameters.Utils_2.getCOUNT_1_1000()).getSelector();
        // The current result is kept before the selector changes so the wait can follow it.
        Bitmap before = app.activity.getModel().resultBitmap;
        count.changeSelection(6f);
        assertEquals(6 * 8, changesRound(app.waitForResult(before), 0.5));
    }

    @Test
    public void inversePolarUnrollsCirclesToRows() throws Exception {
        AppDriver app = new AppDriver(bands(128, true), folder.getRoot());

        // The top row comes from the centre, the bottom one from the frame's unit circle, the
        // width goes once round: each ring is a band of rows, the same all along.
        Bitmap unrolled = app.apply(type(app.group("Polar"), "Inverse Polar"));
        for (int k = 0; k < 8; k++) {
            // The middle row of band k; the 12 samples spread evenly along it.
            int y = (int) ((k + 0.5) / 8 * unrolled.getHeight());
            for (int i = 0; i < 12; i++) {
                assertEquals("band " + k + " at " + i, k, band(unrolled.getPixel((int) ((i + 0.5) / 12 * unrolled.getWidth()), y)));
            }
        }
    }
}
