/*
 * Drives every Alchemy type through the app on a four-level grey picture and checks one property
 * per type by name. Triangulation must give flat grey patches. Pixel Sort must cut the up-and-down
 * changes down the columns, and the brush stroke must end up as normalised points in the sort's
 * progressive state. Halftone must put more ink on the dark half. Every other type must differ
 * from the scaled source. The brush part clicks FragmentMirror's private draw button, sends
 * touches to the window, and then polls the looper until the strokes are recorded.
 */
package com.eltavio.mirror.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.ui.AppDriver;
import com.bravotec.paplib.ui.util.FilterBasedProgressiveInteraction;
import com.eltavio.mirror.ui.FragmentMirror;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;

/** The Alchemy group through the app: triangulation, pixel sort (also by the brush), halftone, the 3D types. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class AlchemyGroupTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void triangulationPixelSortAndHalftone() throws Exception {
        // Small results keep the test quick: the user's output resolution setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("max_output_resolution", "40000").commit();
        // Left half dark, right half light, every other row a little brighter.
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 90; y++) {
            for (int x = 0; x < 120; x++) {
                // Each column gets four grey levels: 50 or 90 left of x = 60, and 190 or 230 from
                // it on, with odd rows adding 40. For example, (70, 3) is 190 + 40 = 230. Each
                // column rises and falls on every row, so turns(picture) is 88 per column times
                // 120 columns, which is 10560.
                int grey = (x < 60 ? 50 : 190) + (y % 2) * 40;
                picture.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        AppDriver app = new AppDriver(picture, folder.getRoot());

        // Each type takes one of four branches by its name, and every type not named here falls
        // into the 3D branch.
        for (EffectType type : app.group("Alchemy")) {
            if (type.name.equals("Triangulation")) {
                // flat triangles: most pixels are their neighbour's colour, a grey within the source's
                Bitmap result = app.apply(type);
                // same counts pixels equal to their left neighbour; all counts every pair checked,
                // (width - 1) per row.
                int same = 0, all = 0;
                for (int y = 0; y < result.getHeight(); y++) {
                    for (int x = 1; x < result.getWidth(); x++, all++) {
                        int c = result.getPixel(x, y);
                        same += c == result.getPixel(x - 1, y) ? 1 : 0;
                        // Red must stay within 45..235, about the source's 50..230, and blue must
                        // be within 8 of red, so each patch is a grey drawn from the source, not a
                        // new colour.
                        assertTrue(Color.red(c) >= 45 && Color.red(c) <= 235 && Math.abs(Color.red(c) - Color.blue(c)) < 8);
                    }
                }
                System.out.println("triangulation flat " + same + "/" + all);
                // More than 80% of the horizontal neighbour pairs must match exactly.
                assertTrue(same > all * 0.8);
            } else if (type.name.equals("Pixel Sort")) {
                // sorted runs: along the columns, far fewer turns between brighter and darker
                Bitmap result = app.apply(type);
                System.out.println("pixel sort turns " + turns(result) + " vs " + turns(picture));
                // The sorted result must have under a quarter of the source's turns, which is
                // fewer than 2640 of the 10560 when the result keeps the source's size.
                assertTrue(turns(result) < turns(picture) / 4);

                // The app's brush: the draw button on, a stroke over the picture goes to the
                // progressive state the sort hands its interaction (the filter records strokes).
                ((View) field(app.main, "drawButton")).performClick();
                View root = app.activity.getWindow().getDecorView();
                long now = SystemClock.uptimeMillis();
                // On the 400x720 dp mdpi screen set by @Config, dp equal pixels. The touch starts
                // at (100, 350) in the window and moves right in ten 20 px steps to x = 300 on the
                // same row, over 220 ms.
                root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 350, 0));
                for (int i = 1; i <= 10; i++) {
                    root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, 100 + 20 * i, 350, 0));
                }
                root.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, 300, 350, 0));
                // The cast fails if the model's interaction, after the click, is not a
                // FilterBasedProgressiveInteraction.
                FilterBasedProgressiveInteraction brush = (FilterBasedProgressiveInteraction) app.activity.getModel().interaction;
                long end = System.currentTimeMillis() + 30000;
                // Strokes reach the state only after the looper runs, so this waits up to 30
                // seconds for the last recorded x to pass 0.7.
                while (strokeEnd(brush) < 0.7f && System.currentTimeMillis() < end) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                }
                // "strokes" is a list of maps whose "xy" entry is a flat list of x, y pairs.
                ArrayList<HashMap> strokes = (ArrayList<HashMap>) brush.getState().changedArgs.get("strokes");
                // the touch, then the segments of the drag to the right along one line of the picture
                ArrayList<Float> first = (ArrayList<Float>) strokes.get(0).get("xy");
                ArrayList<Float> last = (ArrayList<Float>) strokes.get(strokes.size() - 1).get("xy");
                System.out.println("strokes " + strokes.size() + " " + first + " " + last);
                // The last two entries are the final point. It must lie more than 0.2 right of the
                // first touch and on the same y within 0.01, as the drag was horizontal.
                assertTrue(last.get(last.size() - 2) > first.get(0) + 0.2f);
                assertEquals(first.get(1), last.get(last.size() - 1), 0.01f);
                for (HashMap stroke : strokes) {
                    for (Float c : (ArrayList<Float>) stroke.get("xy")) {
                        // Every coordinate lies strictly between 0.1 and 0.9, so the points were
                        // mapped into picture fractions and not kept as screen pixels.
                        assertTrue("stroke off the picture: " + stroke.get("xy"), c > 0.1f && c < 0.9f);
                    }
                }
            } else if (type.name.equals("Halftone")) {
                // ink follows darkness: more of it on the dark half than on the light half
                Bitmap result = app.apply(type);
                // Averages red over the left and right halves. With an odd width the integer half
                // puts the middle column on the right.
                float dark = meanRed(result, 0, result.getWidth() / 2), light = meanRed(result, result.getWidth() / 2, result.getWidth());
                System.out.println("halftone " + dark + " " + light);
                // The dark half must average at least 40 below the light half.
                assertTrue(dark + 40 < light);
            } else {
                // the 3D types: a picture of their own, unlike the source at its size
                Bitmap result = app.apply(type);
                // Scales the source to the result's size without filtering, so both are compared
                // at the same places.
                Bitmap source = Bitmap.createScaledBitmap(picture, result.getWidth(), result.getHeight(), false);
                int unlike = 0;
                for (int y = 0; y < result.getHeight(); y += 2) {
                    for (int x = 0; x < result.getWidth(); x += 2) {
                        // Samples every other pixel in both directions, a quarter of the result,
                        // and counts a sample when red differs by more than 30.
                        unlike += Math.abs(Color.red(result.getPixel(x, y)) - Color.red(source.getPixel(x, y))) > 30 ? 1 : 0;
                    }
                }
                System.out.println(type.name + " unlike " + unlike + " of " + result.getWidth() * result.getHeight() / 4);
                // The threshold w*h/40 is a tenth of the samples. For example, a 200x150 result
                // needs more than 750 of its 7500 samples to differ.
                assertTrue(type.name, unlike > result.getWidth() * result.getHeight() / 40);
            }
        }
    }

    /** The x where the brush's recorded strokes end, or 0 before any. */
    private static float strokeEnd(FilterBasedProgressiveInteraction brush) {
        // Returns 0 while there is no state, or while "strokes" is missing or not an ArrayList, so
        // the wait loop keeps polling.
        if (brush.getState() == null || !(brush.getState().changedArgs.get("strokes") instanceof ArrayList)) {
            return 0;
        }
        ArrayList<HashMap> strokes = (ArrayList<HashMap>) brush.getState().changedArgs.get("strokes");
        if (strokes.isEmpty()) {
            return 0;
        }
        ArrayList<Float> xy = (ArrayList<Float>) strokes.get(strokes.size() - 1).get("xy");
        // The second-to-last entry of the last stroke's flat x, y list is its final x.
        return xy.get(xy.size() - 2);
    }

    private static Object field(Object o, String name) throws Exception {
        // The field is looked up on FragmentMirror itself, so o must be a FragmentMirror instance.
        // An unknown name throws NoSuchFieldException.
        java.lang.reflect.Field f = FragmentMirror.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Changes between getting brighter and getting darker, down every column. */
    private static int turns(Bitmap b) {
        int turns = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            int direction = 0;
            for (int y = 1; y < b.getHeight(); y++) {
                int d = Integer.signum(Color.red(b.getPixel(x, y)) - Color.red(b.getPixel(x, y - 1)));
                // Flat steps (d == 0) neither count nor reset the direction. So 50, 50, 90 after a
                // rise is no turn, and only a rise then a fall, or a fall then a rise, counts.
                if (d != 0 && direction != 0 && d != direction) {
                    turns++;
                }
                if (d != 0) {
                    direction = d;
                }
            }
        }
        return turns;
    }

    private static float meanRed(Bitmap b, int x0, int x1) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = x0; x < x1; x++) {
                sum += Color.red(b.getPixel(x, y));
            }
        }
        // The count is the columns x0..x1-1 times the height, so x1 must exceed x0 for a finite
        // mean.
        return sum / (float) ((x1 - x0) * b.getHeight());
    }
}
