/*
 * Runs each editing tool from a fresh app on a 48x32 test picture and checks what it does to the
 * model's result bitmap or to its filter arguments. The helpers find shown toolbar buttons and
 * selectors by walking the view tree, hit-test points as a finger would, and build eraser stroke
 * segments by hand. Results are computed away from the main thread, so the tests wait on the model
 * while idling the main looper. Pixel checks rely on the picture's layout: with Horizontal 1
 * applied, the blue pixel (44, 20) shows red, which is how several tests tell mirrored from
 * source.
 */
package com.eltavio.mirror.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravotec.gui.FluidSelector;
import com.bravotec.gui.ToolbarToggleButton;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Bookmarks;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Shapes;
import com.bravotec.paplib.ui.AppDriver;
import com.bravotec.paplib.ui.util.EraserProgressiveInteraction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The editing tools, each from the app's start on a picture: the parameters toolbar, the
 * adjustments, crop, the eraser, the area of effect, bookmarks, undo/redo and melt. The effect
 * under them is the Mirror group's "Horizontal 1" (the left half mirrored onto the right).
 */
@RunWith(RobolectricTestRunner.class)
public class EditingToolsTest {

    /**
     * A fresh root directory for each test's AppDriver.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 48x32: a white band on top, then red, green and blue thirds. */
    private static Bitmap picture() {
        // Rows 0 to 5 are white; below them, columns 0 to 15 are red, 16 to 31 green and 32 to 47
        // blue. For example, (8, 20) is red, while (44, 10), (44, 20) and (44, 28) are all blue.
        Bitmap picture = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 48; x++) {
                picture.setPixel(x, y, y < 6 ? Color.WHITE : x < 16 ? Color.RED : x < 32 ? Color.GREEN : Color.BLUE);
            }
        }
        return picture;
    }

    private AppDriver start() throws Exception {
        return new AppDriver(picture(), folder.getRoot());
    }

    /**
     * A linear search of the Mirror group by exact name; it fails with an AssertionError when the
     * type is absent.
     */
    private static EffectType horizontal(AppDriver app) {
        for (EffectType type : app.group("Mirror")) {
            if (type.name.equals("Horizontal 1")) {
                return type;
            }
        }
        throw new AssertionError("no Horizontal 1");
    }

    /** Clicks the shown toolbar button of that label, as a finger does. */
    private static void click(AppDriver app, String label) {
        // find skips hidden subtrees, so a button on a hidden toolbar fails this assertion instead
        // of being clicked.
        View button = find(app.activity.getWindow().getDecorView(), label);
        assertNotNull("a shown button " + label, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The label match ignores case, and any view that is not shown is pruned along with its
     * children. The first match found depth-first in child order wins.
     */
    private static View find(View view, String label) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ToolbarToggleButton && label.equalsIgnoreCase(((ToolbarToggleButton) view).getLabel())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The selector a parameter button has just shown. */
    private static FluidSelector shownSelector(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof FluidSelector) {
            return (FluidSelector) view;
        }
        if (view instanceof ViewGroup) {
            // Children are walked from last to first, so the selector drawn last, the one on top,
            // is found first.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                FluidSelector found = shownSelector(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Chooses the value on the selector the button opens (or shows already, checked by the type),
     * as a drag on it does, and gives the result.
     */
    private static Bitmap choose(AppDriver app, String button, Object value) {
        // The result before the change, so that waitForResult waits for a different one.
        Bitmap before = app.activity.getModel().resultBitmap;
        // A selector that is already open is reused; only when none shows is the button clicked to
        // open one.
        FluidSelector selector = shownSelector(app.main.getView());
        if (selector == null) {
            click(app, button);
            selector = shownSelector(app.main.getView());
        }
        assertNotNull("the selector of " + button, selector);
        // The value's type has to match the selector: a Float for a scale, a Shapes value for
        // areas.
        selector.changeSelection(value);
        return app.waitForResult(before);
    }

    /**
     * Each colour channel must differ by less than 24, and alpha is ignored. For example,
     * 0xFFFF1010 is near RED because its differences are 0, 16 and 16.
     */
    private static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) < 24 && Math.abs(Color.green(a) - Color.green(b)) < 24
                && Math.abs(Color.blue(a) - Color.blue(b)) < 24;
    }

    @Test
    public void aParameterSelectorChangesTheFilterArgumentAndTheResult() throws Exception {
        AppDriver app = start();
        EffectType type = horizontal(app);
        Bitmap mirrored = app.apply(type);

        Bitmap changed = choose(app, "Aspect ratio", 9f / 16f);

        // The argument of the filter is read back as a Constant, whose nested value must be
        // exactly 9/16.
        assertEquals(9f / 16f, ((Constant) type.getFilter().getArg("aspect_ratio")).getValue().getValue());
        assertFalse(changed.sameAs(mirrored));
    }

    /** The shown views of that class under the view. */
    private static void shown(View view, Class<?> type, ArrayList<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The view a finger reaches at that point of the screen: the last drawn shown one there. */
    private static View topmostAt(View view, int x, int y) {
        // A half-open bounds test in screen coordinates, so x must lie in [left, left + width).
        // Children are tried from last to first because later children draw over earlier ones, and
        // the view itself is returned when no child holds the point, whether or not it is
        // clickable.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (!view.isShown() || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = topmostAt(((ViewGroup) view).getChildAt(i), x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return view;
    }

    /**
     * Once the toolbars have slid in or out, that many selectors show, and nothing of the screen
     * lies over one: a finger reaches each at its top, middle and bottom.
     */
    private static void assertSelectorsClear(AppDriver app, int count) {
        // Advances main looper time by one second so that the sliding toolbars have finished
        // moving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> selectors = new ArrayList<>();
        shown(app.main.getView(), FluidSelector.class, selectors);
        assertEquals(count, selectors.size());
        for (View selector : selectors) {
            int[] at = new int[2];
            selector.getLocationOnScreen(at);
            // Three probes at the selector's horizontal centre: 1 px inside the top, the middle,
            // and 1 px inside the bottom. For example, a selector at y 500 that is 60 px high is
            // probed at 501, 530 and 559.
            for (int y : new int[]{at[1] + 1, at[1] + selector.getHeight() / 2, at[1] + selector.getHeight() - 1}) {
                View top = topmostAt(app.main.getView(), at[0] + selector.getWidth() / 2, y);
                assertSame(top + " over the selector at " + y, selector, top);
            }
        }
    }

    /** A finger's tap on the middle of the view, which reaches whatever lies on top there. */
    private static void tap(AppDriver app, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View decor = app.activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSelectorsLieClearOfTheToolbars() throws Exception {
        // commit() writes synchronously, so both preferences are in place before start() builds
        // the app.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_aoe_ui", true).putString("selection_button_location", "WITH_CANCEL_CONFIRM").commit();
        AppDriver app = start();
        click(app, "Mirror");
        app.apply(horizontal(app));
        assertSelectorsClear(app, 1);
        // The area toolbar opens, and the type's parameters stay in reach.
        click(app, "Area");
        // The button is tapped rather than clicked, so the assertion shows that a finger can reach
        // it while the area toolbar is open.
        ToolbarToggleButton aspectRatio = (ToolbarToggleButton) find(app.activity.getWindow().getDecorView(), "Aspect ratio");
        tap(app, aspectRatio);
        assertTrue(aspectRatio.isChecked());
        assertSelectorsClear(app, 1);
        // Crop opens over the picture, and the open selector stays in reach.
        click(app, "Area");
        click(app, "Crop");
        assertSelectorsClear(app, 1);
        tap(app, aspectRatio);
        assertFalse(aspectRatio.isChecked());
        assertSelectorsClear(app, 0);
        // A parameter selector open when Adjust is tapped goes.
        tap(app, aspectRatio);
        click(app, "Adjust");
        assertSelectorsClear(app, 0);
        click(app, "Brightness");
        assertSelectorsClear(app, 1);
        // The adjustments toolbar goes, and its scale with it.
        click(app, "Adjust");
        assertSelectorsClear(app, 0);
    }

    @Test
    public void theAdjustmentsBrightenThePicture() throws Exception {
        AppDriver app = start();
        click(app, "Adjust");

        // At brightness 60 the red pixel (8, 20) must keep red at 255 while its green and blue
        // rise above 100.
        Bitmap brighter = choose(app, "Brightness", 60f);

        Model model = app.activity.getModel();
        assertEquals(60f, ((Constant) model.adjustmentsFilter.getArg("brightness")).getValue().getValue());
        int red = brighter.getPixel(8, 20);
        assertTrue("red " + Integer.toHexString(red), Color.red(red) == 255 && Color.green(red) > 100 && Color.blue(red) > 100);
    }

    @Test
    public void cropKeepsThePartInTheFrame() throws Exception {
        AppDriver app = start();
        Bitmap before = app.activity.getModel().resultBitmap;
        // The picture has zoomed in to its place.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        click(app, "Crop");
        click(app, "1:1");
        click(app, "Confirm");

        Bitmap cropped = app.waitForResult(before);

        // A 1:1 crop of the 48x32 picture keeps a 32x32 square, allowing 1 px of rounding. If the
        // square is centred it spans x 8 to 39, so its middle column, x 16, is picture column 24,
        // which is green.
        assertTrue(cropped.getWidth() + "x" + cropped.getHeight(), Math.abs(cropped.getWidth() - 32) <= 1 && Math.abs(cropped.getHeight() - 32) <= 1);
        assertTrue(near(Color.GREEN, cropped.getPixel(cropped.getWidth() / 2, 20)));
    }

    @Test
    public void anEraserStrokeBringsTheSourceBack() throws Exception {
        AppDriver app = start();
        Bitmap mirrored = app.apply(horizontal(app));
        // Before the stroke, the blue pixel (44, 20) shows the mirrored red.
        assertTrue(near(Color.RED, mirrored.getPixel(44, 20)));
        EraserProgressiveInteraction eraser = eraser(app);
        Model model = app.activity.getModel();

        // A stroke from (40, 20) to (44, 20), in fractions of the picture's width as the picture
        // view gives them (a drag gives the move since the last point too). The eraser draws on
        // its picture in place.
        eraser.radius = 0.1f;
        // Both x and y are divided by the width of 48, so (40, 20) becomes (0.833, 0.417), and a
        // radius of 0.1 is 4.8 px.
        eraser.onTouchDown(0, 0, 0, 0, 40f / 48f, 20f / 48f, 48, 32);
        // The move since the last point, 4 px to the right, is given both in pixels and as 4/48.
        eraser.onTranslation(0, 0, 0, 0, 44f / 48f, 20f / 48f, 0, 0, 4f, 0, 4f / 48f, 0, 48, 32);
        long end = System.currentTimeMillis() + 30000;
        Bitmap erased = model.resultBitmap;
        // Waits up to 30 s for blue to return at (44, 20), idling the main looper between checks.
        while ((erased == null || Color.blue(erased.getPixel(44, 20)) < 100) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            erased = model.resultBitmap;
        }

        int brought = erased.getPixel(44, 20);
        // Blue at 100 or more with red under 200 means the source's blue is back, not the mirrored
        // red.
        assertTrue(Integer.toHexString(brought), Color.blue(brought) >= 100 && Color.red(brought) < 200);
        // (44, 8) lies 12 px above the stroke, well beyond its 4.8 px radius.
        assertTrue("away from the stroke the effect stays", near(Color.RED, erased.getPixel(44, 8)));

        // Strokes that came faster than they were drawn reach the eraser as one change; the first
        // continues the stroke before. Confirmed with the eraser's own button, all of them stay.
        ArrayList<Object> merged = new ArrayList<>();
        // The first segment starts where the earlier stroke ended, at (44, 20), and the second
        // turns left along y 24 to (36, 24).
        merged.add(segment(eraser, 44, 20, 44, 24));
        merged.add(segment(eraser, 44, 24, 36, 24));
        eraser.runProgressiveInteraction(app.activity, merged);
        end = System.currentTimeMillis() + 30000;
        // (37, 24) lies on the second segment, 1 px from its end.
        while (Color.blue(model.resultBitmap.getPixel(37, 24)) < 100 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Confirm is searched for only inside the eraser's toolbar, the parent of its Radius
        // button, because find returns the first shown match in the whole tree.
        View eraserToolbar = (View) find(app.activity.getWindow().getDecorView(), "Radius").getParent();
        find(eraserToolbar, "Confirm").performClick();
        // The picture computed anew from the confirmed filter, not from the brush's drawing.
        Thread.sleep(500);
        app.waitForResult(null);
        // Clearing the cache forces the result to be computed from the confirmed filter, so the
        // pixel checked next cannot come from the brush's own drawing.
        app.activity.clearCacheAndRecomputeResult();
        // Waiting for a result other than the current one makes sure the recomputed picture is
        // read.
        int kept = app.waitForResult(model.resultBitmap).getPixel(37, 24);
        assertTrue(Integer.toHexString(kept), Color.blue(kept) >= 100 && Color.red(kept) < 200);
    }

    @Test
    public void aStrokeDrawsEachOfItsSegmentsOnce() throws Exception {
        AppDriver app = start();
        Bitmap mirrored = app.apply(horizontal(app));
        EraserProgressiveInteraction eraser = eraser(app);
        Model model = app.activity.getModel();

        // A faint stroke through three points, from (34, 20) by (39, 20) to (44, 20): the points
        // two pixels into each segment are brought back alike.
        eraser.opacity = 0.1f;
        // The third point is appended to the same xy list, in the same width fractions, making a
        // single stroke of three points.
        HashMap<String, Object> stroke = segment(eraser, 34, 20, 39, 20);
        ((ArrayList<Float>) stroke.get("xy")).addAll(Arrays.asList(44f / 48, 20f / 48));
        eraser.runProgressiveInteraction(app.activity, new ArrayList<Object>(Arrays.asList(stroke)));
        long end = System.currentTimeMillis() + 30000;
        Bitmap erased = model.resultBitmap;
        // Waits until (36, 20) differs from the mirrored picture, that is, until the stroke shows.
        while ((erased == null || erased.getPixel(36, 20) == mirrored.getPixel(36, 20)) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            erased = model.resultBitmap;
        }
        // x 36 is two pixels into the first segment (34 to 39), and x 41 two pixels into the
        // second (39 to 44).
        int first = erased.getPixel(36, 20), second = erased.getPixel(41, 20);
        assertTrue(Integer.toHexString(first), Color.blue(first) > 0);
        // At opacity 0.1 each drawing adds only a little, so a segment drawn more than once would
        // leave its point with more blue than the other; they must agree within 8.
        assertEquals(Integer.toHexString(first) + " " + Integer.toHexString(second), Color.blue(first), Color.blue(second), 8);
    }

    /** The eraser tool, once it holds the picture's state. */
    private static EraserProgressiveInteraction eraser(AppDriver app) throws Exception {
        click(app, "Eraser");
        // Clicking Eraser makes the model's interaction the eraser.
        EraserProgressiveInteraction eraser = (EraserProgressiveInteraction) app.activity.getModel().interaction;
        long end = System.currentTimeMillis() + 30000;
        // The eraser receives its state later; the loop polls for up to 30 s.
        while (eraser.getState() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("the eraser has the erased picture's state", eraser.getState());
        return eraser;
    }

    /** A stroke segment as the eraser sends it, between points given in pixels of the 48 px wide picture. */
    private static HashMap<String, Object> segment(EraserProgressiveInteraction eraser, float x0, float y0, float x1, float y1) {
        HashMap<String, Object> segment = new HashMap<>();
        // All four coordinates are divided by the width, 48, as the picture view gives them. For
        // example, (44, 24) becomes (0.917, 0.5).
        segment.put("xy", new ArrayList<>(Arrays.asList(x0 / 48, y0 / 48, x1 / 48, y1 / 48)));
        segment.put("hardness", eraser.hardness);
        segment.put("radius", eraser.radius);
        // The value is scaled by opacity, so an opacity of 0.1 sends a tenth of the eraser's
        // value.
        segment.put("value", eraser.value * eraser.opacity);
        segment.put("step", eraser.step);
        return segment;
    }

    @Test
    public void theAreaOfEffectLimitsTheEffect() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_aoe_ui", true).putString("selection_button_location", "WITH_CANCEL_CONFIRM").commit();
        AppDriver app = start();
        Bitmap mirrored = app.apply(horizontal(app));
        click(app, "Area");

        // HALF_TOP limits the effect to one half of the picture.
        Bitmap limited = choose(app, "Areas", Shapes.HALF_TOP);

        // Both probes are blue in the source, so whichever half the effect covers shows red there;
        // either order passes.
        boolean topMirrored = near(Color.RED, limited.getPixel(44, 10)) && near(Color.BLUE, limited.getPixel(44, 28));
        boolean bottomMirrored = near(Color.BLUE, limited.getPixel(44, 10)) && near(Color.RED, limited.getPixel(44, 28));
        assertTrue("one half mirrored, the other not", topMirrored || bottomMirrored);
    }

    @Test
    public void aBookmarkIsKeptAndRecalled() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_bookmark_ui", true).commit();
        AppDriver app = start();
        Model model = app.activity.getModel();
        Bitmap mirrored = app.apply(horizontal(app));
        // With the bookmark UI on, Confirm adds a bookmark, as the count checked next shows.
        click(app, "Confirm");
        assertEquals(1, model.filterBookmarks.getBookmarkCount());
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the bookmarks' data to appear in the default preferences, so that
        // the load below finds it.
        while (PreferenceManager.getDefaultSharedPreferences(app.activity).getString(Bookmarks.SHAREDPREF_DATA_KEY, null) == null
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Bitmap before = app.activity.getModel().resultBitmap;
        click(app, "Undo");
        Bitmap source = app.waitForResult(before);
        // Undo brings back the source, so (44, 20) is blue again.
        assertTrue(near(Color.BLUE, source.getPixel(44, 20)));

        // The bookmarks as saved (through their JSON) are those offered.
        Bookmarks saved = new Bookmarks();
        saved.loadFromSharedPreferences(app.activity);
        assertEquals(1, saved.getBookmarkCount());
        // The loaded copy replaces the model's bookmarks, so the recall goes through the saved
        // data. fireBookmarksChanged, followed by idling the looper, lets the selector offer them.
        model.filterBookmarks = saved;
        model.fireBookmarksChanged();
        ShadowLooper.idleMainLooper();
        app.main.bookmarksSelector.changeSelection(saved.getBookmarkByOrder(0));
        Bitmap recalled = app.waitForResult(source);

        // Passes on an identical picture or on the mirrored red at (44, 20).
        assertTrue(recalled.sameAs(mirrored) || near(Color.RED, recalled.getPixel(44, 20)));
    }

    @Test
    public void undoAndRedoGoThroughTheKeptChanges() throws Exception {
        AppDriver app = start();
        app.apply(horizontal(app));
        click(app, "Confirm");
        // With null, any result at all ends the wait.
        Bitmap kept = app.waitForResult(null);
        assertTrue(near(Color.RED, kept.getPixel(44, 20)));

        click(app, "Undo");
        Bitmap undone = app.waitForResult(kept);
        assertTrue(near(Color.BLUE, undone.getPixel(44, 20)));

        click(app, "Redo");
        Bitmap redone = app.waitForResult(undone);
        assertTrue(near(Color.RED, redone.getPixel(44, 20)));
    }

    /** A copy of the result once it differs from the given picture (melt goes on in place). */
    private static Bitmap waitForChange(AppDriver app, Bitmap from) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Bitmap result = app.activity.getModel().resultBitmap;
            // Requiring notComputing keeps the loop from returning a picture part way through a
            // computation. The copy is needed because melt keeps changing the result in place.
            if (result != null && app.activity.notComputing() && !result.sameAs(from)) {
                return result.copy(Bitmap.Config.ARGB_8888, false);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no change");
    }

    @Test
    public void meltMeltsFurtherWithIterations() throws Exception {
        AppDriver app = start();
        click(app, "Melt");
        click(app, "Iterations");
        FluidSelector iterations = shownSelector(app.main.getView());

        iterations.changeSelection(100f);
        // A fresh picture() stands for the starting state, since the result bitmap itself changes.
        Bitmap melted = waitForChange(app, picture());
        iterations.changeSelection(1000f);
        Bitmap more = waitForChange(app, melted);

        // Rows 0 to 5 are white and rows 6 and below are not, so any exactly white pixel in row 7
        // has run down from the band.
        int white = 0;
        for (int x = 0; x < 48; x++) {
            white += more.getPixel(x, 7) == Color.WHITE ? 1 : 0;
        }
        assertTrue("the white band runs down", white > 0);
    }
}
