/*
 * Runs the strokes of a progressive brush one after another on a single worker thread. The monitor
 * of queue guards queue, running and stateRequested. Both runProgressiveInteraction and setState
 * claim the running flag under that lock before they call applyQueue, so at most one worker exists
 * at a time. The worker stops as soon as the queue is empty or the state is null. Whatever is
 * still queued at that point waits for the next setState with a non-null state.
 */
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
 * applied wait; those of an interaction with mergeable args are merged into one (mergeArgs). A
 * change that finds no state yet (the result was computed before this interaction was the
 * model's) has the result computed with this interaction; the changes wait for that state.
 */
public class FilterBasedProgressiveInteraction extends ProgressiveInteraction {

    protected Progressive progressive;
    /**
     * Volatile because the worker reads it outside the queue lock, while start and setState may
     * write it as the worker runs.
     */
    protected volatile ProgressiveState state = null;

    /**
     * Keeps the previous picture on screen while a stroke is computed.
     */
    public boolean preventFlicker = false;

    /** Changes waiting to be applied. */
    protected final ArrayList<Object> queue = new ArrayList<>();
    /** Whether a thread is applying changes. */
    protected boolean running = false;
    /** Whether the result is being computed with this interaction to get a state. */
    protected boolean stateRequested = false;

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
        // The state is stored before the lock is taken, so a worker already in its loop sees it on
        // its next check.
        this.state = state;
        synchronized (queue) {
            // This is cleared even when the state is null, so the next queued change asks for a
            // computation again.
            stateRequested = false;
            // A running worker will pick up the queued changes itself, and with an empty queue
            // there is nothing to apply; activity is null only if start never ran.
            if (state == null || running || queue.isEmpty() || activity == null) {
                return;
            }
            // The worker slot is claimed under the lock, but the thread is started outside it.
            running = true;
        }
        applyQueue(activity);
    }

    /**
     * Forgets the previous state and has the result computed with this interaction, which gives
     * the state that the changes then work on.
     */
    @Override
    public void start(PapActivity activity) {
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>> PROGRESSIVE START");
        super.start(activity);
        // With no state, changes that arrive before the computed state comes back wait in the
        // queue.
        state = null;
        if (activity.getModel().resultFilter != null) {
            activity.computeBitmap(activity.getModel().resultFilter, Filter.PRIORITY_1, this);
        }
    }

    /**
     * Applies the change (its form is the filter's, e.g. a list of strokes) to the state. Until a
     * state is there, changes wait: the first has the result computed with this interaction, and
     * setState applies them to the state that gives.
     */
    public void runProgressiveInteraction(final PapActivity activity, final Object args) {
        synchronized (queue) {
            // The change is queued before any check, so a running worker or the coming setState
            // applies it and it is never dropped here.
            queue.add(args);
            if (running) {
                return;
            }
            if (state == null) {
                // Only the first change of a stretch without a state asks for a computation; later
                // ones just queue. With no resultFilter nothing is asked for, and changes wait
                // until some state is set.
                if (!stateRequested && activity.getModel().resultFilter != null) {
                    stateRequested = true;
                    activity.computeBitmap(activity.getModel().resultFilter, Filter.PRIORITY_1, this);
                }
                return;
            }
            running = true;
        }
        applyQueue(activity);
    }

    /** Applies the waiting changes on a thread of their own, until none is left. */
    private void applyQueue(final PapActivity activity) {
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    final Object change;
                    synchronized (queue) {
                        // Stopping on a null state leaves the remaining changes queued for the
                        // next setState.
                        if (queue.isEmpty() || state == null) {
                            running = false;
                            return;
                        }
                        if (hasMergeableArgs()) {
                            // The queue is copied because it is cleared right after; for example,
                            // three queued strokes become one change.
                            change = mergeArgs(new ArrayList<>(queue));
                            queue.clear();
                        } else {
                            change = queue.remove(0);
                        }
                    }
                    // The change is applied outside the lock, so new changes can be queued during
                    // a long apply.
                    applyProgress(activity, change);
                }
            }
        }.start();
    }

    protected void applyProgress(PapActivity activity, Object change) {
        final EvalContext evalContext = activity.getDefaultEvalContext(null);
        evalContext.interaction = this;
        // The state is read once, so a start clearing it meanwhile cannot make it null mid-way; a
        // change taken when the state is already null is discarded.
        final ProgressiveState current = state;
        if (current == null) {
            return;
        }
        progressive.applyProgress(current, change, evalContext);
        swap(current);
        if (current.result != null) {
            activity.getModel().setResult(current.result);
        }
    }

    /**
     * Makes one change of the waiting ones, in their order; only called when hasMergeableArgs.
     */
    public Object mergeArgs(ArrayList<Object> queue) {
        // By default the filter gets the list of queued args itself, in arrival order.
        return queue;
    }

    public boolean hasMergeableArgs() {
        return false;
    }

    /**
     * Called after each change is applied, for interactions that alternate result buffers.
     */
    public void swap(ProgressiveState state) {
    }
}
