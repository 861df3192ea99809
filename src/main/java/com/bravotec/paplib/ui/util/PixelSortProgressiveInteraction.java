/*
 * Sends pixel-sort brush strokes to a progressive filter. A touch-down sends one point and a drag
 * sends a segment, each with the brush settings, through runProgressiveInteraction. Queued
 * argument lists are merged into one list of maps, and swap leaves the state's result as it is.
 * start is overridden to only log and store the activity that the touch handlers pass on, without
 * running the base start.
 */
package com.bravotec.paplib.ui.util;

import com.bravotec.paplib.filter.progressive.Progressive;
import com.bravotec.paplib.filter.progressive.ProgressiveState;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class PixelSortProgressiveInteraction extends FilterBasedProgressiveInteraction {

    public float hardness = 50f;
    public float radius = 0.025f;
    public float value = 100f;
    public float opacity = 1f;
    /**
     * Computed once from the initial radius: 0.025 / 3 ≈ 0.0083; changing radius later does not
     * update it.
     */
    public float step = radius / 3f;

    public PixelSortProgressiveInteraction(Progressive progressive) {
        super(progressive);
    }

    public PixelSortProgressiveInteraction(Progressive progressive, boolean align) {
        super(progressive, align);
    }

    @Override
    public void start(PapActivity activity) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> PROGRESSIVE START");
        this.activity = activity;
    }

    /**
     * Leaves state.result untouched, so no buffer alternation happens here.
     */
    public void swap(ProgressiveState state) {
        // Do nothing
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
        // Opacity scales the strength, e.g. 100 × 0.5 = 50.
        args.put("value", value * opacity);
        args.put("step", step);
        ArrayList ir = new ArrayList();
        // A one-element list, the shape mergeArgs expects from each queued entry.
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
        // Segment from the previous point to the current one: [x0, y0, x1, y1], in the
        // width-relative units of ix, iy (fdx, fdy; dx, dy are in picture pixels).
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
            // Flattens in queue order: two queued calls of one map each become a list of two maps.
            ret.addAll((ArrayList) q);
        }
        return ret;
    }

    public boolean hasMergeableArgs() { return true; }
}
