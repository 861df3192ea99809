/*
 * Fades or toggles a view between shown and hidden. On API 11 and up, show, hide and show(long)
 * only set the shown flag and a deadline under the object's lock, then start one background thread
 * if none is running. That thread wakes every 15 ms, rereads the flags under the same lock, and
 * posts visibility and alpha steps to the activity's UI thread until the target state is reached.
 * Below API 11 the calls switch visibility directly. The view's context must be an Activity,
 * because the thread posts through it.
 */
package com.bravotec.gui;

import android.app.Activity;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public class VisibilityHandler {
    public static final String TAG = VisibilityHandler.class.toString();

    protected View view;
    protected boolean hideOnTouch;

    protected Thread transitionThread;
    protected boolean shown = false;
    /**
     * Alpha the view fades up to when shown; setMaxAlpha changes it.
     */
    protected float shownAlpha = 0.5f;

    /**
     * Alpha change per 15 ms step. With the defaults, a full fade from 0 to 0.5 takes 25 steps,
     * about 375 ms if each posted step lands before the next check.
     */
    protected float alphaDelta = 0.02f;

    /**
     * Wall-clock deadline in ms set by show(long); 0 means no deadline. While it is nonzero the
     * transition thread keeps running, so it can hide the view once the deadline passes.
     */
    protected long hideTime = 0;

    public VisibilityHandler(View view, boolean hideOnTouch) {
        this.view = view;
        this.hideOnTouch = hideOnTouch;
        if(hideOnTouch)
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hide();
                    // Returning false leaves the touch unconsumed, so the view's other touch
                    // handling still runs.
                    return false;
                }
            });

        // The starting state comes from the view's current visibility; with smooth transitions the
        // alpha is set to match, so the first fade starts from the right end.
        shown = view.getVisibility() == View.VISIBLE;
        if(shown) {
            if(useSmoothTransition())
                this.view.setAlpha(shownAlpha);
            else
                this.view.setVisibility(View.GONE);
        } else {
            if(useSmoothTransition())
                this.view.setAlpha(0);
            else
                this.view.setVisibility(View.GONE);
        }
    }

    protected boolean useSmoothTransition() {
        // View.setAlpha and getAlpha, which the fade relies on, were added in Honeycomb.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public VisibilityHandler setAlphaDelta(float alphaDelta) {
        this.alphaDelta = alphaDelta;
        return this;
    }

    public VisibilityHandler setMaxAlpha(float alpha) {
        shownAlpha = alpha;
        // When the view is already shown, the new alpha is applied at once rather than faded to.
        if(shown)
            view.setAlpha(shownAlpha);
        return this;
    }

    public synchronized void hide() {
        shown = false;
        // Clearing the deadline keeps an earlier show(long) from hiding the view later.
        hideTime = 0;
        if(useSmoothTransition()) {
            if(transitionThread == null)
                startTransitionThread();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public synchronized void show() {
        shown = true;
        hideTime = 0;
        if(useSmoothTransition()) {
            if(transitionThread == null)
                startTransitionThread();
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public synchronized void show(long duration) {
        // A zero duration changes nothing. A negative one sets a deadline that has already passed,
        // so the thread hides the view on its next step.
        if(duration == 0) return;

        shown = true;
        hideTime = System.currentTimeMillis() + duration;
        if(useSmoothTransition()) {
            if(transitionThread == null)
                startTransitionThread();
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public synchronized void startTransitionThread() {
        // At most one transition thread runs. A running one picks up later changes to shown and
        // hideTime, since it rereads them on each step.
        if(transitionThread != null) return;

        transitionThread = new Thread() {
            public void run() {
                boolean completed = false;
                while(!completed) {
                    synchronized (VisibilityHandler.this) {
                        try {
                            // A hideTime of 0 means no deadline, so only a pending show(long)
                            // deadline that has passed clears shown.
                            if(hideTime != 0 && System.currentTimeMillis() > hideTime)
                                hide();

                            if(shown) {
                                if (view.getVisibility() != View.VISIBLE)
                                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.setVisibility(View.VISIBLE);
                                        }
                                    });
                                // Alpha grows by alphaDelta inside the posted task and is capped
                                // at shownAlpha, so several posts queued before the UI catches up
                                // cannot overshoot.
                                if (!(view.getAlpha() >= shownAlpha))
                                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.setAlpha(Math.min(shownAlpha, view.getAlpha() + alphaDelta));
                                        }
                                    });
                                 else {
                                    // At full alpha the thread stops only when there is no
                                    // deadline; with one, it keeps polling until the deadline
                                    // hides the view.
                                    if(hideTime == 0)
                                        completed = true;
                                }
                            } else {
                                // Once the view is transparent or not visible, the fade-out is
                                // over and the thread can end.
                                if (view.getAlpha() <= 0.0f || view.getVisibility() != View.VISIBLE) {
                                    if(hideTime == 0)
                                        completed = true;
                                } else {
                                    // The next alpha is computed here on the worker thread. When
                                    // it reaches 0, the posted task also sets GONE, so the view no
                                    // longer takes layout space.
                                    final float alpha = Math.max(0.0f, view.getAlpha() - alphaDelta);
                                    ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                view.setAlpha(alpha);
                                                if(alpha == 0)
                                                    view.setVisibility(View.GONE);
                                            } catch (OutOfMemoryError e) {
                                            }
                                        }
                                    });
                                }
                            }
                            // Clearing the field under the lock lets the next show or hide start a
                            // fresh thread.
                            if (completed)
                                transitionThread = null;
                        } catch(OutOfMemoryError e) {}
                    }

                    // The sleep happens outside the lock, so show and hide are not blocked between
                    // steps.
                    if(!completed)
                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        transitionThread.start();
    }
}
