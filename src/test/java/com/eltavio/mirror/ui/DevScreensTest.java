/*
 * Checks three developer paths, each on a fresh app built by start(): the OPENGL button shows a
 * curves view whose second control point follows a drag, the FLOW button shows a view whose
 * picture changes after a drag, and loading a video file shows a FRAME button whose selector moves
 * the load filter's frame argument off zero. Buttons are reached by label through find, and the
 * main looper is settled after each click so that the fragment transaction and posted work have
 * run before anything is asserted.
 */
package com.eltavio.mirror.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravotec.gui.ToolbarToggleButton;
import com.bravotec.paplib.ui.AppDriver;
import com.eltavio.mirror.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The developer buttons of the main toolbar, their screens, and a video as the source. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class DevScreensTest {

    /**
     * A fresh directory for each test; it becomes AppDriver's root and holds the video file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppDriver start() throws Exception {
        // A 40x30 picture: columns 0 to 19 red, columns 20 to 39 green.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                picture.setPixel(x, y, Color.RED);
            }
        }
        return new AppDriver(picture, folder.getRoot());
    }

    /**
     * A FragmentManager transaction is committed on the main looper, so the looper must be idled
     * before the container holds the new fragment.
     */
    private Fragment click(AppDriver app, String label) {
        find(app.activity.getWindow().getDecorView(), label).performClick();
        ShadowLooper.idleMainLooper();
        return app.activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Depth-first, in child order, with an exact and case-sensitive label match; gives null when
     * nothing matches. Hidden buttons are found too, which lets a test assert a button's
     * visibility after finding it.
     */
    private static ToolbarToggleButton find(View view, String label) {
        if (view instanceof ToolbarToggleButton && label.equals(((ToolbarToggleButton) view).getLabel())) {
            return (ToolbarToggleButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ToolbarToggleButton found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The events go straight to the view, so the coordinates are the view's own. All three share
     * one down time, with the move at +20 ms and the up at +40 ms, and the single move carries the
     * whole displacement.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void theOpenGLButtonOpensTheCurvesAndADragMovesAPoint() throws Exception {
        FragmentTestCurves curves = (FragmentTestCurves) click(start(), "OPENGL");
        FragmentTestCurves.CurvesView view = (FragmentTestCurves.CurvesView) curves.getView();
        // The second point, (0.2, 0.5) in the unit square drawn over 90% of the view's smaller side.
        float side = Math.min(view.getWidth(), view.getHeight()) * 0.9f;
        // The square is centred, so x lies 0.2 of a side in from its left edge, and y is flipped
        // because unit y grows upward. For example, a 400x600 view gives side 360 and x = 200 -
        // 180 + 72 = 92.
        float x = view.getWidth() / 2f - side / 2 + 0.2f * side;
        float y = view.getHeight() / 2f + side / 2 - view.points[1].y * side;
        float before = view.points[1].y;

        // Dragging up by side/10 pixels is 0.1 in unit coordinates, hence the expected +0.1 within
        // 0.01.
        drag(view, x, y, x, y - side / 10);

        assertEquals(before + 0.1f, view.points[1].y, 0.01f);
    }

    @Test
    public void theFlowButtonOpensTheFlowAndADragPushesThePicture() throws Exception {
        FragmentFlow flow = (FragmentFlow) click(start(), "FLOW");
        View view = flow.getView();
        // Draws the view once onto a throwaway bitmap of its own size, so its drawing has run
        // before the snapshot below is taken.
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));

        // An immutable copy, so later changes to flow.bitmap cannot alter the snapshot that the
        // loop compares against.
        Bitmap before = flow.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        // A drag 60 px to the right along y = 300.
        drag(view, 200, 300, 260, 300);
        // The flow's thread pushes the pixels; a loaded machine takes its time.
        for (long end = System.currentTimeMillis() + 30000; before.sameAs(flow.bitmap) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }

        assertTrue("the picture moved", !before.sameAs(flow.bitmap));
    }

    @Test
    public void aVideoSourceGetsItsFrameSelector() throws Exception {
        // An empty file with a video name; only its file URI is handed to the model.
        File video = folder.newFile("clip.mp4");
        AppDriver app = start();
        app.activity.getModel().loadImage(app.activity, android.net.Uri.fromFile(video), com.bravotec.paplib.model.Model.LoadMode.Reset);
        ShadowLooper.idleMainLooper();

        ToolbarToggleButton frame = find(app.activity.getWindow().getDecorView(), "FRAME");
        assertEquals(View.VISIBLE, frame.getVisibility());
        // After loading, the model's video frame reference points at the load filter, and its
        // frame argument starts at 0.
        assertEquals(app.activity.getModel().loadFilter, app.activity.getModel().videoFrameRef.getRef());
        assertEquals(0f, app.activity.getModel().loadFilter.getArgAsFloat("frame"), 0f);

        frame.performClick();
        ShadowLooper.idleMainLooper();
        // The selector's plus button, at the right end of the selector above the toolbar.
        View root = app.activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Decor coordinates; at mdpi one dp is one pixel, so x 379 lies 21 px from the right edge
        // of the 400 px wide screen. The tap goes to the decor, so whichever view lies on top
        // there receives it.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 379, 587, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 379, 587, 0));
        ShadowLooper.idleMainLooper();

        // Any frame other than 0 passes.
        assertNotEquals(0f, app.activity.getModel().loadFilter.getArgAsFloat("frame"), 0f);
    }
}
