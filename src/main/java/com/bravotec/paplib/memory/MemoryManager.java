/*
 * Runs a task and retries it when it throws OutOfMemoryError, up to a given number of attempts.
 * After each failed try, every registered MemoryUser is asked to free a fraction of memory that
 * grows with the attempt number. If no try succeeds, a failure callback runs; the code-and-message
 * overload makes that callback notify the registered listeners. Callers get the task's result, or
 * null when every attempt failed.
 */
package com.bravotec.paplib.memory;

import com.bravotec.util.TypedFunction0;

import java.util.HashSet;

/**
 * Handles OutOfMemoryError thrown by running a task.
 */
public class MemoryManager {
    public static final String TAG = MemoryManager.class.toString();

    /**
     * Only touched inside synchronized methods, so users can be registered and removed while
     * another thread is clearing memory.
     */
    protected HashSet<MemoryUser> memoryUsers = new HashSet<MemoryUser>();
    /**
     * A HashSet, so registering the same listener twice notifies it once, in no defined order.
     */
    protected HashSet<Listener> listeners = new HashSet<Listener>();


    public static interface Listener {

        void taskFailed(int code, String message);
    }


    public MemoryManager() {
    }

    public synchronized void addMemoryUser(MemoryUser user) {
        memoryUsers.add(user);
    }

    public synchronized void removeMemoryUser(MemoryUser user) {
        memoryUsers.remove(user);
    }

    public <T> T attempt(TypedFunction0<T> task, int maxAttempts, int failCode, String failMessage) {
        return attempt(task, maxAttempts, new Runnable() {
            @Override
            public void run() {
                // The anonymous Runnable captures failCode and failMessage and reports them to
                // every listener only once all attempts have failed.
                fireTaskFailed(failCode, failMessage);
            }
        });
    }


    /**
     * With maxAttempts 3, the first failure frees fraction 2/3 and the second frees 3/3. A third
     * failure calls clearMemory with 4/3 and then leaves the loop. With maxAttempts 0 the task
     * never runs, onFailed runs at once, and null is returned.
     */
    public <T> T attempt(TypedFunction0<T> task, int maxAttempts, Runnable onFailed) {
        int n = 1;
        boolean proceed = true;
        T result = null;

        while (proceed && n <= maxAttempts) {
            try {
                result = task.eval();
                proceed = false;
            } catch (OutOfMemoryError ome) {
                n++;
                clearMemory(n, maxAttempts);
            }
        }

        // proceed is still true only if every attempt threw, so a null result from a task that
        // succeeded does not trigger onFailed.
        if (proceed) {
            onFailed.run();
        }
        return result;
    }

    public <T> T attempt(TypedFunction0<T> task, Runnable onRetry, int maxAttempts, Runnable onFailed) {
        int n = 1;
        boolean proceed = true;
        T result = null;

        while (proceed && n <= maxAttempts) {
            try {
                result = task.eval();
                proceed = false;
            } catch (OutOfMemoryError ome) {
                n++;
                clearMemory(n, maxAttempts);
                // onRetry runs after memory is cleared, and also after the final failed attempt,
                // even though no retry follows it.
                onRetry.run();
            }
        }

        if (proceed) {
            onFailed.run();
        }
        return result;

    }

    public synchronized void clearMemory(int attemptNb, int maxAttempts) {
        // The attempt number divided by the maximum, for example 2 / 4 = 0.5; it exceeds 1 when
        // the last attempt fails.
        float fraction = ((float) attemptNb) / maxAttempts;
        for (MemoryUser user : memoryUsers) {
            user.freeMemory(fraction);
        }
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    public void fireTaskFailed(int failCode, String failMessage) {
        for (Listener l : listeners) {
            l.taskFailed(failCode, failMessage);
        }
    }
}
