package com.bravotec.paplib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravotec.gui.AndroidUtils;
import com.bravotec.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen overlay that draws animated elements, such as focus points, over the other views.
 * The element list is guarded by this view's monitor, which the UI thread and the update thread
 * both take.
 */
public class OverlayView extends View {
    private static final String TAG = OverlayView.class.toString();

    protected ArrayList<Element> elements = new ArrayList<Element>();
    protected HashMap<String,Element> tagsToElements = new HashMap<String, Element>();
    protected Paint paint = new Paint();

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds an animated focus point centered on the given View.
     */
    public void addFocusPoint(View view) {
        addFocusPoint(view, null);
    }

    public void addFocusPoint(View view, String tag) {
        // Both locations are in screen coordinates, so subtracting this view's location gives the
        // target's position in this view's own coordinate space.
        int[] thisLoc = new int[2];
        int[] focusLoc = new int[2];

        getLocationOnScreen(thisLoc);
        view.getLocationOnScreen(focusLoc);

        Log.d(TAG, "focus point x = " + (focusLoc[0] - thisLoc[0]) + " y = " + (focusLoc[1] - thisLoc[1]) + " w = " + view.getWidth() + " h = " + view.getHeight());
        // Centre of the target view, e.g. a 100x40 view at (300,500) on screen with this overlay
        // at (0,50) gives (350,470). Radius is 1.5 cm in pixels.
        addElement(new FocusPoint(
            focusLoc[0] - thisLoc[0] + (view.getWidth() / 2),
            focusLoc[1] - thisLoc[1] + (view.getHeight() / 2),
            AndroidUtils.cmToPixels(getContext(), 1.5f)
        ), tag);
    }

    /**
     * A non-null tag replaces any element already held under that tag, so at most one element per
     * tag is drawn. A null tag always adds, and that element can only be removed by clear().
     */
    public synchronized void addElement(Element element, String tag) {
        if (tag != null) {
            if (tagsToElements.containsKey(tag))
                elements.remove(tagsToElements.get(tag));
            tagsToElements.put(tag, element);
        }
        elements.add(element);
        invalidate();
        // Adding an element always starts the animation thread if none is running.
        startUpdatesIfNeeded();
    }

    /**
     * Unknown or null tags are ignored.
     */
    public synchronized void removeElementByTag(String tag) {
        Element element = tagsToElements.get(tag);
        if (element != null) {
            elements.remove(element);
            tagsToElements.remove(tag);
            invalidate();
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        for (Element element : elements) {
            element.draw(canvas);
        }
    }

    protected Thread updateThread;
    /**
     * Background loop that updates every element about every 16 ms and requests a redraw while any
     * element reports it is still animating. It ends on the first pass in which every update()
     * returns false, or the view is out of its window.
     */
    protected class UpdateThread extends Thread {
        @Override
        public void run() {
            boolean done = false;

            while (! done) {
                // Updates run under the view's lock, so onDraw never sees an element half-updated
                // or the list changing.
                synchronized (OverlayView.this) {
                    done = true;
                    for (Element element : elements)
                        if (element.update())
                            done = false;
                    // A view out of its window stops animating; onAttachedToWindow starts it
                    // again.
                    if (!isAttachedToWindow())
                        done = true;
                    // Cleared under the same lock as the check, so an element added after this
                    // pass starts a new thread.
                    if (done)
                        updateThread = null;
                }

                if (! done)
                    // invalidate can only be called from the UI thread
                    if (getContext() instanceof Activity)
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                invalidate();
                            }
                        });

                try {
                    // About 60 updates per second.
                    sleep(16);
                }
                catch (InterruptedException e) {
                    // no-op
                }
            }
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startUpdatesIfNeeded();
    }

    public synchronized void startUpdatesIfNeeded() {
        if (updateThread == null) {
            updateThread = new UpdateThread();
            updateThread.start();
        }
    }

    /**
     * Tags stay in tagsToElements after this, so a later addElement with the same tag removes only
     * a stale reference.
     */
    protected synchronized void clear() {
        elements.clear();
        invalidate();
    }

    /**
     * Base type for overlay items. draw is called on the UI thread under the view's lock.
     */
    protected static abstract class Element {

        /**
         * Called to update the element each time the animation thread updates. If it returns
         * true, that indicates that the update is not complete yet.
         */
        public boolean update() { return false; }

        public abstract void draw(Canvas canvas);
    }

    /**
     * Pulsing set of up to three concentric rings that grow from zero to maxRadius every 2
     * seconds.
     */
    protected class FocusPoint extends Element {
        protected int x;
        protected int y;
        protected float radius;
        protected float maxRadius;
        protected long startTime = 0;
        protected int alpha = 0;

        /**
         * Radius is specified in pixels
         */
        public FocusPoint(int x, int y, float radius) {
            Log.d(TAG, "New FocusPoint(" + x + ", " + y + ", " + radius + ")");
            this.x = x;
            this.y = y;
            this.maxRadius = radius;
        }

        @Override
        public void draw(Canvas canvas) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffffffff);

            // paint circle
            final float thickness = AndroidUtils.cmToPixels(getContext(), 0.05f);
            paint.setStrokeWidth(thickness);
            paint.setAlpha(alpha);

            canvas.drawArc(new RectF(x - radius, y - radius, x + radius, y + radius),
                    0, 360, false, paint);
            // Inner rings appear only once the radius leaves room for them. The first needs more
            // than 3 stroke widths, the second more than 6.
            if (radius > thickness * 3.0f) {
                final float offsetRadius = radius - thickness * 2.5f;
                canvas.drawArc(new RectF(x - offsetRadius, y - offsetRadius, x + offsetRadius, y + offsetRadius),
                        0, 360, false, paint);
            }
            if (radius > thickness * 6.0f) {
                final float offsetRadius = radius - thickness * 5.5f;
                canvas.drawArc(new RectF(x - offsetRadius, y - offsetRadius, x + offsetRadius, y + offsetRadius),
                        0, 360, false, paint);
            }
        }

        /**
         * Always returns true, so while a focus point exists the update thread only stops when
         * the view leaves its window.
         */
        public boolean update() {
            if (startTime == 0)
                startTime = System.currentTimeMillis();

            final float duration = 2000.0f;
            // Elapsed time wraps every 2000 ms, so the radius restarts from zero each cycle.
            float t = (System.currentTimeMillis() - startTime) % ((long)duration);
            float u = t / duration;
            radius = u * maxRadius;
            // Triangle curve peaking at mid-cycle, then squared for alpha. For example, t=500 ms
            // gives u=0.25, then 0.5, so alpha is 63. At t=1000 ms alpha is 255.
            if (u > 0.5)
                u = (1.0f - u) * 2.0f;
            else
                u *= 2.0f;
            alpha = (int)(255.0f * u * u);

            // TODO: kill update thread when there are no more focus points visible
            return true;
        }
    }
}
