/*
 * Tracks the progress of the work that run() performs in named, weighted items, and supports
 * cooperative cancellation. A subclass declares items with declareTaskItem and calls
 * reportProgress as each one advances. Every report recomputes the weighted average across items
 * and pushes it to all registered listeners. cancel only sets a flag and calls the onCancel hook,
 * and the running code stops when its next reportProgress throws TaskCanceledException. While
 * progress is locked, declarations and reports are ignored entirely.
 */
package com.bravotec.paplib.engine;

import com.bravotec.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public abstract class Task {

    public static final String TAG = Task.class.toString();

    /**
     * Callbacks run on the thread that reports, while that thread holds the task's monitor.
     */
    public static interface Listener {
        public void notifyProgress(float progress);

        public void notifyError(String error);
    }

    /**
     * Per-item state: timeLoad is the item's weight in the overall average, and progress is its
     * latest reported value, starting at 0.
     */
    protected static class Item {
        public float timeLoad;
        public float progress;

        public Item(float timeLoad) {
            this.timeLoad = timeLoad;
        }
    }

    protected HashMap<String, Item> taskItems = new HashMap<String, Item>();
    /**
     * Guarded by the task's monitor: addListener, removeListener, reportError and both notify
     * loops synchronize on this, so another thread cannot change the set while it is being
     * iterated.
     */
    protected HashSet<Listener> listeners = new HashSet<Listener>();
    protected boolean progressLocked = false;
    protected int priority = 0;
    protected boolean canceled = false;

    /**
     * Declaring a name that already exists replaces its Item, which resets that item's progress to
     * 0.
     */
    public void declareTaskItem(String name, float timeLoad) {
        if (progressLocked) {
            return;
        }
        taskItems.put(name, new Item(timeLoad));
    }

    public void reportProgress(String taskItemName, float itemProgress) {
        // The lock check comes first, so while progress is locked no listener is notified and no
        // cancellation exception is thrown.
        if (progressLocked) {
            return;
        }
        Item item = taskItems.get(taskItemName);
        if (item != null) {
            item.progress = itemProgress;
        } else {
            // An unknown name only logs a warning; listeners are still notified with the unchanged
            // overall progress.
            Log.w(TAG, "---- reportProgress on " + taskItemName + " does not exist");
        }

        float prog = getOverallProgress();

        synchronized (Task.this) {
            for (Listener listener : listeners) {
                listener.notifyProgress(prog);
            }
        }

        // Cancellation is checked after listeners have seen the new progress, so the last report
        // before stopping still reaches them.
        if (canceled) {
            throw new TaskCanceledException();
        }
    }

    /**
     * Behaves like reportProgress but never throws on cancellation, so callers must poll
     * isCanceled themselves.
     */
    public void reportProgressNoException(String taskItemName, float itemProgress) {
        if (progressLocked) {
            return;
        }
        Item item = taskItems.get(taskItemName);
        if (item != null) {
            item.progress = itemProgress;
        } else {
            Log.w(TAG, "---- reportProgress on " + taskItemName + " does not exist");
        }

        float prog = getOverallProgress();

        synchronized (Task.this) {
            for (Listener listener : listeners) {
                listener.notifyProgress(prog);
            }
        }
    }

    public synchronized void reportError(String error) {
        for (Listener listener : listeners) {
            listener.notifyError(error);
        }
    }

    public void lockProgress() {
        this.progressLocked = true;
    }

    public void unlockProgress() {
        this.progressLocked = false;
    }

    public boolean reportProgressAndContinue(String taskItemName, float itemProgress) {
        reportProgress(taskItemName, itemProgress);
        return isCanceled();
    }

    /**
     * Nothing is interrupted here; the running work sees the flag at its next reportProgress.
     */
    public void cancel() {
        this.canceled = true;
        onCancel(null);
    }

    public void cancel(String error) {
        this.canceled = true;
        onCancel(error);
    }

    public boolean isCanceled() {
        return this.canceled;
    }

    public void onCancel(String error) {
    }

    /**
     * Weighted mean of item progress, using timeLoad as the weight. Items A (load 3, progress 1.0)
     * and B (load 1, progress 0) give (3*1 + 1*0) / (3 + 1) = 0.75. With no items, or with every
     * load 0, this is 0/0 and returns NaN.
     */
    public float getOverallProgress() {
        float denom = 0f;
        float sum = 0f;
        for (Item item : taskItems.values()) {
            denom += item.timeLoad;
            float progress = item.progress;
            sum += item.timeLoad * progress;

        }
        return sum / denom;
    }

    public abstract void run();

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);

    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
