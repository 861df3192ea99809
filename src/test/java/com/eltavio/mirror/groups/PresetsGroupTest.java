/*
 * Robolectric tests of the Presets group on a small drawn picture with a blue background and red,
 * yellow, green and white shapes. One test applies every preset, requires a visible change and
 * checks that Black and white leaves only grey. The other applies Rainy day, then sets the
 * filter's radius to 0 and counts the pixels where the first result differs clearly from the
 * second. Each test lowers the maximum output resolution preference first.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Presets group through the app: every preset builds its chain of filters and shows it applied to the picture. */
@RunWith(RobolectricTestRunner.class)
public class PresetsGroupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyPresetShowsItsChainAppliedToThePicture() throws Exception {
        // small results: the user's maximum output resolution, in pixels
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("max_output_resolution", "12000").commit();
        // The same picture is built again in the second test by picture().
        Bitmap picture = picture();
        AppDriver app = new AppDriver(picture, folder.getRoot());

        // Every preset goes through the same driver, one after another.
        EffectType[] presets = app.group("Presets");
        for (EffectType preset : presets) {
            Bitmap result = app.apply(preset);
            assertTrue(preset.name + " changes the picture", differs(picture, result));
            if (preset.name.equals("Black and white")) {
                // saturation -100: every pixel grey
                for (int y = 0; y < result.getHeight(); y += 3) {
                    for (int x = 0; x < result.getWidth(); x += 3) {
                        int c = result.getPixel(x, y);
                        // Grey here means each channel is within 2 of the next.
                        assertTrue(Math.abs(Color.red(c) - Color.green(c)) <= 2 && Math.abs(Color.green(c) - Color.blue(c)) <= 2);
                    }
                }
            }
        }
    }

    @Test
    public void theRainyDayShowsDropsOverTheBlur() throws Exception {
        // 120000 is above the 384*288 = 110592 pixels of this test's picture.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("max_output_resolution", "120000").commit();
        // Scaled up 4 times without filtering, so the shapes keep hard edges.
        AppDriver app = new AppDriver(Bitmap.createScaledBitmap(picture(), 384, 288, false), folder.getRoot());
        EffectType rain = null;
        for (EffectType preset : app.group("Presets")) {
            // The last preset named Rainy day is kept.
            rain = preset.name.equals("Rainy day") ? preset : rain;
        }
        Bitmap drops = app.apply(rain);

        // Without drops only the blurred picture is left.
        rain.getFilter().setArg("radius", 0f);
        // The result with drops is passed to the wait; its pixels are then compared one by one
        // with the blurred result's.
        Bitmap blurred = app.waitForResult(drops);

        int sharper = 0;
        for (int y = 0; y < drops.getHeight(); y++) {
            for (int x = 0; x < drops.getWidth(); x++) {
                int a = drops.getPixel(x, y), b = blurred.getPixel(x, y);
                // Red plus green difference over 40 counts a pixel; blue is left out of the sum.
                sharper += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) > 40 ? 1 : 0;
            }
        }
        // More than 50 such pixels must remain.
        assertTrue("drops at " + sharper + " pixels", sharper > 50);
    }

    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
        // Opaque blue background, rgb(48,80,200).
        picture.eraseColor(0xff3050c8);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawCircle(24, 22, 12, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(54, 12, 76, 34, paint);
        paint.setColor(Color.GREEN);
        canvas.drawRect(0, 50, 96, 60, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(48, 36, 5, paint);
        return picture;
    }

    /** Whether some pixel of the result is far from the picture's pixel at the same place (scaled to its size). */
    private static boolean differs(Bitmap picture, Bitmap result) {
        Bitmap scaled = Bitmap.createScaledBitmap(picture, result.getWidth(), result.getHeight(), true);
        for (int y = 0; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                int a = scaled.getPixel(x, y);
                int b = result.getPixel(x, y);
                // Returns at the first pixel whose summed channel difference exceeds 60, so one
                // clearly changed pixel is enough, unlike the 1% rule of GroupPictures.differs.
                if (Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) > 60) {
                    return true;
                }
            }
        }
        return false;
    }
}
