/*
 * A bar that shows a float value as the filled part of its area between min and max. It fills from
 * the left when horizontal and from the bottom when vertical. Touches turn the finger position
 * into a value and pass it to setValue, which notifies every registered Listener and schedules a
 * redraw; setValueSilent skips the listeners. While proLocked is set, the bar is drawn gray with
 * the access_pro bitmap over it and touches are not consumed.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravotec.paplib.R;
import com.bravotec.util.Log;
import com.bravotec.util.MathUtils;

import java.util.HashSet;
import java.util.Iterator;

public class NumberSelector extends View {
    public static final String TAG = NumberSelector.class.toString();

    public interface Listener {
        public void valueChanged(float value);
    }

    public static enum Orientation {
        HORIZONTAL,
        VERTICAL
        ;
    }

    /**
     * setMinMax pulls this into [min, max], but setValue and setValueSilent store any value as
     * given.
     */
    protected float value;

    /**
     * A HashSet holds each listener instance at most once and gives no defined callback order.
     */
    protected HashSet<Listener> listeners = new HashSet<Listener>();
    protected float min=0, max=1;
    protected Bitmap proBmp;
    protected boolean proLocked = false;
    protected Orientation orientation = Orientation.HORIZONTAL;

    protected Paint paint = new Paint();

    public NumberSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public NumberSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberSelector(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        initBmp(context);
    }

    protected void initBmp(Context context) {
        proBmp = BitmapFactory.decodeResource(getResources(), R.drawable.access_pro);
    }


    /**
     * An equal value returns early, so repeated touch events at the same spot notify nobody and
     * redraw nothing.
     */
    public void setValue(float value) {
        if (this.value == value)
            return;
        this.value = value;
        fireValueChanged();
        postInvalidate();
    }

    public void setValueSilent(float value) {
        this.value = value;
        postInvalidate();
    }

    /**
     * A value outside the new range is clamped and listeners are told; for example, 5 with range
     * 0..4 becomes 4. A value already inside fires nothing.
     */
    public void setMinMax(float min, float max) {
        this.min = min;
        this.max = max;

        if (value < min || value > max) {
            value = Math.min(max, Math.max(value, min));
            fireValueChanged();
        }

        postInvalidate();
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        postInvalidate();
    }

    public void fireValueChanged() {
        Iterator<Listener> it = listeners.iterator();
        while(it.hasNext()) {
            it.next().valueChanged(value);
        }
    }

    /**
     * ratio is the value's share of the range and is forced to 0 when min equals max, which avoids
     * dividing by zero. Example: min 10, max 20, value 15 gives 0.5. With width 200 and margin 10,
     * the inner width is 180, so red spans x 10..100 and black spans 100..190. When vertical, the
     * fill starts at margin + innerHeight*(1-ratio), so it grows upward.
     */
    @Override
    public void onDraw(Canvas canvas) {
        int margin = getResources().getDimensionPixelSize(R.dimen.number_selector_margin);
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int ninnerwidth = width - 2*margin;
        int ninnerheight = height - 2*margin;

        Log.d(TAG, "///////////////////// NumberSelector onDraw " + width + " " + height);

        // View.getAlpha exists only from Honeycomb on; copying it into the paint makes the drawing
        // fade with the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            paint.setAlpha((int) (getAlpha() * 255));
        }


        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);

        canvas.drawRect(0, 0, width, height, paint);

        float effMax = max - min;
        float effVal = value - min;
        float ratio = effMax != 0 ? effVal / effMax : 0;

        int unpaintedColor = Color.BLACK;
        switch (orientation)
        {
            case HORIZONTAL:
                paint.setColor(proLocked ? Color.GRAY : Color.RED);
                canvas.drawRect(margin, margin, margin+ninnerwidth*ratio, ninnerheight+margin, paint);

                paint.setColor(unpaintedColor);
                canvas.drawRect(margin+ninnerwidth*ratio, margin, width-margin, ninnerheight+margin, paint);
                break;
            case VERTICAL:
                paint.setColor(proLocked ? Color.GRAY : Color.RED);
                canvas.drawRect(margin, margin+ninnerheight*(1-ratio), width-margin,
                        ninnerheight+margin, paint);

                paint.setColor(unpaintedColor);
                canvas.drawRect(margin, margin, width-margin, margin+ninnerheight*(1-ratio), paint);
                break;
        }

        // The bitmap is stretched into a square whose side is the canvas width, anchored at the
        // top-left corner.
        if (proLocked) {
            canvas.drawBitmap(proBmp, new Rect(0, 0, proBmp.getWidth(), proBmp.getHeight()),
                new Rect(0, 0, canvas.getWidth(), canvas.getWidth()), paint);
        }
    }

    /**
     * Returning false while locked leaves the touch unconsumed, so views beneath can take it.
     */
    @Override
    public boolean onTouchEvent (MotionEvent e) {
        if (proLocked) {
            return false;
        }

        // Touch positions map to 0..1 across the whole view width or height, margins included, and
        // are then scaled into [min, max]. Y is flipped so the bottom
        // is min.
        float val = orientation == Orientation.HORIZONTAL ? e.getX() / getWidth() :
                1.0f - e.getY() / getHeight();

        // limit range of value to 0..1
        val = MathUtils.clamp(val, 0, 1);
        // Example: horizontal, width 200, touch at x 50 gives 0.25; with min 0 and max 4 the value
        // becomes 1.0.
        val = min + val * (max - min);

        final int action = e.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Stop parents from "stealing" the touch event
                getParent().requestDisallowInterceptTouchEvent(true);
                setValue(val);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                setValue(val);
                return true;
            }
            // Lifting the finger hands interception back to the parent; no value is set on
            // release, so the last move's value stands.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
        }
        // Every other action is also reported as handled.
        return true;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setProLocked(boolean proLocked) {
        this.proLocked = proLocked;
        postInvalidate();
    }
}
