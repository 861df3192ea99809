/*
 * A ScrollView that also spots quick, nearly motionless touches and runs a tap callback for them,
 * while still passing every event to normal scrolling. Each touch records its start time and sums
 * the finger's travel in centimetres; on release, a touch shorter than 200 ms that moved under 0.5
 * cm counts as a tap.
 */
package com.bravotec.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.bravotec.util.Log;

public class BypassableScrollview extends ScrollView {
    protected static final String TAG = BypassableScrollview.class.toString();

    protected long touchDownTime, touchUpTime;
    protected float totalDistance = 0;
    protected float lastX, lastY;
    protected Runnable onTapRunnable;

    /**
     * Thresholds in centimetres and milliseconds; a touch must stay below both to count as a tap.
     */
    protected final float MIN_DISTANCE_FOR_SCROLL = 0.5f;
    protected final long MIN_DURATION_FOR_SCROLL = 200;

    public BypassableScrollview(Context context) {
        super(context);
    }

    public BypassableScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BypassableScrollview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                totalDistance = 0;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dividing by the pixels in one centimetre keeps the threshold the same physical
                // distance on any screen density. Example: 80 pixels at 160 pixels per cm adds 0.5
                // cm.
                float pixelsPerCm = AndroidUtils.cmToPixels(getContext(), 1f);
                float diffX = (event.getX() - lastX) / pixelsPerCm;
                float diffY = (event.getY() - lastY) / pixelsPerCm;
                totalDistance += Math.sqrt((diffX) * (diffX) + (diffY) * (diffY));
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                touchUpTime = System.currentTimeMillis();
                Log.d(TAG, ">>>>>>>> UP duration=" + (touchUpTime - touchDownTime) + " distance=" + totalDistance);

                // Example: a release after 150 ms with 0.2 cm of travel runs the callback; 250 ms
                // or 0.6 cm does not.
                if ((touchUpTime - touchDownTime) < MIN_DURATION_FOR_SCROLL
                    && totalDistance < MIN_DISTANCE_FOR_SCROLL) {
                    Log.d(TAG, ">>>>>>> TAPPED " + onTapRunnable);
                    if (onTapRunnable != null) {
                        onTapRunnable.run();
                    }
                }
                break;
            }
        }

        // Always forwarded, so detecting a tap never stops the view from scrolling.
        return super.onTouchEvent(event);
    }

    public void setOnTap(Runnable onTapRunnable) {
        this.onTapRunnable = onTapRunnable;
    }
}
