package com.bravotec.paplib.ui.util;

import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.progressive.Progressive;
import com.bravotec.paplib.filter.progressive.ProgressiveState;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.Log;

import java.util.ArrayList;

/**
 * An interaction (a brush) that works on one progressive filter: it holds that filter and the
 * state its last evaluation left, which the next strokes continue from.
 *
 * Starting it evaluates the result with this interaction, which hands back the filter's state.
 * Each change (runProgressiveInteraction) is then applied to that state off the UI thread, one at
 * a time, and the state's picture becomes the model's result. Changes that come while one is being
 * applied wait; those of an interaction with mergeable args are merged into one (mergeArgs).
 */
public class FilterBasedProgressiveInteraction extends ProgressiveInteraction {

    protected Progressive progressive;
    protected ProgressiveState state = null;

    /**
     * Keeps the previous picture on screen while a stroke is computed.
     */
    public boolean preventFlicker = false;

    /** Changes waiting to be applied. */
    protected final ArrayList<Object> queue = new ArrayList<>();
    /** Whether a thread is applying changes. */
    protected boolean running = false;

    public FilterBasedProgressiveInteraction(Progressive progressive) {
        this.progressive = progressive;
    }

    public FilterBasedProgressiveInteraction(Progressive progressive, boolean preventFlicker) {
        this.progressive = progressive;
        this.preventFlicker = preventFlicker;
    }

    public Filter getFilter() {
        return (Filter) progressive;
    }

    public ProgressiveState getState() {
        return state;
    }

    public void setState(ProgressiveState state) {
        this.state = state;
    }

    /**
     * Forgets the previous state and has the result computed with this interaction, which gives
     * the state that the changes then work on.
     */
    @Override
    public void start(PapActivity activity) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> PROGRESSIVE START");
        super.start(activity);
        state = null;
        if (activity.getModel().resultFilter != null) {
            activity.computeBitmap(activity.getModel().resultFilter, Filter.PRIORITY_1, this);
        }
    }

    /**
     * Applies the change (its form is the filter's, e.g. a list of strokes) to the state. Until a
     * state is there, changes wait and are applied with the next one.
     */
    public void runProgressiveInteraction(final PapActivity activity, final Object args) {
        synchronized (queue) {
            queue.add(args);
            if (running) {
                return;
            }
            running = true;
        }
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    final Object change;
                    synchronized (queue) {
                        if (queue.isEmpty() || state == null) {
                            running = false;
                            return;
                        }
                        if (hasMergeableArgs()) {
                            change = mergeArgs(new ArrayList<>(queue));
                            queue.clear();
                        } else {
                            change = queue.remove(0);
                        }
                    }
                    applyProgress(activity, change);
                }
            }
        }.start();
    }

    protected void applyProgress(PapActivity activity, Object change) {
        final EvalContext evalContext = activity.getDefaultEvalContext(null);
        evalContext.interaction = this;
        progressive.applyProgress(state, change, evalContext);
        swap();
        if (state.result != null) {
            activity.getModel().setResult(state.result);
        }
    }

    /**
     * Makes one change of the waiting ones, in their order; only called when hasMergeableArgs.
     */
    public Object mergeArgs(ArrayList<Object> queue) {
        return queue;
    }

    public boolean hasMergeableArgs() {
        return false;
    }

    /**
     * Called after each change is applied, for interactions that alternate result buffers.
     */
    public void swap() {
    }
}
