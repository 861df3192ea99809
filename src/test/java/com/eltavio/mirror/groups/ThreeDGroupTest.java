/*
 * Robolectric test that applies every type of the 3D group to a four-quadrant picture with a small
 * green disc at its centre. Each result must differ from the source by a mean channel difference
 * over 3, measured with difference. The Sphere 3D type is also compared by rings round the middle
 * and at its centre pixel. Its reflectivity selector is then set to 0, and the new result is
 * compared with the first. At least 14 non-null types must have run.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.bravotec.gui.FluidSelector;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.ui.AppDriver;
import com.bravotec.paplib.ui.Parameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The 3D group through the app: every type changes the picture; the sphere stands in the middle
 * with the picture around it and the picture's centre on its front, and its reflectivity
 * parameter changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeDGroupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyTypeRendersAndTheSphereCarriesThePicture() throws Exception {
        // Small results keep the test quick: the user's output resolution setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("max_output_resolution", "20000").commit();
        // Four quadrants: red, blue, yellow, grey; a small green disc in the middle.
        int w = 160, h = 120;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Top left red, top right blue, bottom left yellow, bottom right grey.
                int c = y < h / 2 ? (x < w / 2 ? 0xffd02020 : 0xff2030d0) : (x < w / 2 ? 0xffe0c020 : 0xff808080);
                // A squared distance under 100 draws a green disc of radius 10 round the centre.
                px[y * w + x] = (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) < 100 ? 0xff10d010 : c;
            }
        }
        Bitmap picture = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
        AppDriver app = new AppDriver(picture, folder.getRoot());

        int types = 0;
        for (EffectType type : app.group("3D")) {
            // Null entries in the group's array are skipped and not counted.
            if (type == null) {
                continue;
            }
            types++;
            Bitmap result = app.apply(type);
            // The range 0 to 1 covers the whole picture, since a 160x120 corner is only 100/120
            // heights from the middle.
            double difference = difference(picture, result, 0.0, 1.0);
            System.out.println(type.name + " " + difference);
            assertTrue(type.name, difference > 3);
            if (type.name.equals("Sphere 3D")) {
                // the sphere changes the middle, the surroundings show as the picture is around it
                double middle = difference(picture, result, 0.0, 0.2), around = difference(picture, result, 0.4, 1.0);
                System.out.println("sphere middle " + middle + " around " + around);
                assertTrue(middle > 20 && around < 5);
                // the picture's green centre is on the sphere's front
                int c = at(result, 0.5, 0.5);
                // Green must lead both red and blue by more than 60 at the result's centre.
                assertTrue(Color.green(c) > Color.red(c) + 60 && Color.green(c) > Color.blue(c) + 60);

                // Reflectivity 0 on the parameters' selector: the sphere mirrors nothing, its
                // front shows the picture alone, brighter; the surroundings stay.
                FluidSelector reflectivity = (FluidSelector) app.main.functionalViewGroups.get(Parameters.Utils_2.getREFLECTIVITY()).getSelector();
                // The earlier result is passed to the wait below so the new one can be compared
                // with it.
                reflectivity.changeSelection(0f);
                Bitmap plain = app.waitForResult(result);
                int p = at(plain, 0.5, 0.5);
                System.out.println("sphere centre " + Integer.toHexString(c) + " without reflection " + Integer.toHexString(p));
                // The centre must gain more than 15 green, while the surroundings change by under
                // 1 on average.
                assertTrue(Color.green(p) > Color.green(c) + 15 && difference(result, plain, 0.4, 1.0) < 1);
            }
        }
        // At least 14 non-null types must have been applied.
        assertTrue(types >= 14);
    }

    /**
     * The mean difference of the red, green and blue channels between the source and the result
     * (scaled to the source), over the points whose distance from the middle, in picture heights,
     * lies from r0 to r1 (0 to 1: all of it).
     */
    private static double difference(Bitmap source, Bitmap result, double r0, double r1) {
        double sum = 0;
        int n = 0;
        int w = source.getWidth(), h = source.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The distance is in picture heights, so the rings are round on a wide picture.
                double r = Math.hypot(x - w / 2.0, y - h / 2.0) / h;
                if (r < r0 || r > r1) {
                    continue;
                }
                int a = source.getPixel(x, y);
                // The result is sampled at the source pixel's relative place, so the two may
                // differ in size.
                int b = at(result, x / (double) w, y / (double) h);
                sum += (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b))) / 3.0;
                n++;
            }
        }
        return sum / n;
    }

    private static int at(Bitmap b, double fx, double fy) {
        // Fractions map onto 0 to width-1, so 1.0 reads the last pixel and 0.5 on a 160-wide
        // picture reads column 79.
        return b.getPixel((int) (fx * (b.getWidth() - 1)), (int) (fy * (b.getHeight() - 1)));
    }

}
