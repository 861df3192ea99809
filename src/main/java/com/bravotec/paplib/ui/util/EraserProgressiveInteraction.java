/*
 * Turns touch gestures into eraser strokes for a progressive filter. A touch-down sends one point
 * and a drag sends a segment, each with the current brush settings, through
 * runProgressiveInteraction. mergeArgs concatenates queued argument lists into one list of maps,
 * which hasMergeableArgs allows. swap toggles the state's result between the "result1" and
 * "result2" bitmaps.
 */
package com.bravotec.paplib.ui.util;

import android.graphics.Bitmap;

import com.bravotec.paplib.filter.progressive.Progressive;
import com.bravotec.paplib.filter.progressive.ProgressiveState;

import java.util.ArrayList;
import java.util.HashMap;

public class EraserProgressiveInteraction extends FilterBasedProgressiveInteraction {
    public float hardness = 50f;
    public float radius = 0.05f;
    public float value = 100f;
    public float opacity = 1f;
    /**
     * Computed once from the initial radius: 0.05 / 3 ≈ 0.0167; assigning radius later leaves step
     * unchanged.
     */
    public float step = radius / 3f;

    public EraserProgressiveInteraction(Progressive progressive) {
        super(progressive);
    }

    public EraserProgressiveInteraction(Progressive progressive, boolean align) {
        super(progressive, align);
    }

    @Override
    public void onTouchDown(final float vx, final float vy, final float vfx, final float vfy, final float ix, final float iy, int pw, int pf) {
        HashMap<String, Object> args = new HashMap<>();
        ArrayList<Float> xy = new ArrayList<>();
        xy.add(ix);
        xy.add(iy);
        args.put("xy", xy);
        args.put("hardness", hardness);
        args.put("radius", radius);
        // Strength is scaled by opacity, e.g. value 100 at opacity 0.5 sends 50.
        args.put("value", value * opacity);
        args.put("step", step);
        // Wrapping the map in a list gives the list-of-maps shape that mergeArgs concatenates.
        ArrayList ir = new ArrayList();
        ir.add(args);
        runProgressiveInteraction(activity, ir);
    }

    @Override
    public void onTouchUp(final float vx, final float vy, final float vfx, final float vfy, final float ix, final float iy, int pw, int pf) {
        // Nothing to do
    }

    @Override
    public void onTranslation(final float vx, final float vy, final float vfx, final float vfy, final float ix, final float iy, final float fix, final float fiy, final float dx, final float dy, final float fdx, final float fdy, int pw, int pf) {
        HashMap<String, Object> args = new HashMap<>();
        ArrayList<Float> xy = new ArrayList<>();
        // A drag sends a segment from the previous image point (current minus delta, both in
        // fractions of the width) to the current one: [x0, y0, x1, y1].
        xy.add(ix - fdx);
        xy.add(iy - fdy);
        xy.add(ix);
        xy.add(iy);
        args.put("xy", xy);
        args.put("hardness", hardness);
        args.put("radius", radius);
        args.put("value", value * opacity);
        args.put("step", step);
        ArrayList ir = new ArrayList();
        ir.add(args);
        runProgressiveInteraction(activity, ir);
    }

    @Override
    public Object mergeArgs(ArrayList<Object> queue) {
        ArrayList ret = new ArrayList();
        for (Object q : queue) {
            // Keeps queue order, so merged strokes stay in the order they were queued; each entry
            // must be a list or the cast throws ClassCastException.
            ret.addAll((ArrayList) q);
        }
        return ret;
    }

    // Alternates the result between the two result buffers
    public void swap(ProgressiveState state) {
        Object oa = state.values.get("result1");
        Object ob = state.values.get("result2");
        // Does nothing unless both buffers exist; the comparison is by identity, so a result that
        // is neither buffer becomes result1.
        if (oa != null && ob != null) {
            if (state.result == oa) {
                state.result = (Bitmap) ob;
            } else {
                state.result = (Bitmap) oa;
            }
        }
    }

    public boolean hasMergeableArgs() { return true; }
}
