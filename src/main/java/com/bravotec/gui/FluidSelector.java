/*
 * Implements a horizontally scrolling selector view. A Model maps pixel positions along a strip to
 * values, a Painter draws the strip for the current offset, and the value under the view's
 * horizontal center is the selection. Drags move the strip through onTouch, and a fling continues
 * on a background thread in inertialDrag. Taps and eased snapping animate through moveTo on
 * another thread, while the setSelection family jumps at once; all of these write the shared
 * currentTranslationX and selection fields and report through Listener callbacks. Nested classes
 * supply number-scale, bitmap-row and object-row models, matching painters, cached per-object
 * renderers and round on-canvas buttons. A model must be set before any touch arrives, since most
 * touch paths dereference it.
 */
package com.bravotec.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import androidx.core.view.GestureDetectorCompat;

import com.bravotec.paplib.R;
import com.bravotec.paplib.ui.util.ValueForSelector;
import com.bravotec.util.Crash;
import com.bravotec.util.Easing;
import com.bravotec.util.Equality;
import com.bravotec.util.FixedSizeCache;
import com.bravotec.util.Log;
import com.bravotec.util.MathUtils;
import com.bravotec.util.SizeCappedList;
import com.bravotec.util.TypedPredicate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FluidSelector extends View implements OnTouchListener {
    private static final String TAG = FluidSelector.class.toString();

    /**
     * Axis locked by the first move of a gesture; NONE until that move arrives, and reset on every
     * ACTION_DOWN.
     */
    public enum Direction {
        NONE, HORIZONTAL, VERTICAL
    }

    /**
     * Number of recent per-event horizontal deltas kept in speedHistory to estimate fling speed.
     */
    private static final int SPEED_HISTORY_SIZE = 5;

    /**
     * A finger that rests longer than this after its last horizontal move before lifting gets no
     * fling and no snapping; see inertialDrag.
     */
    private static final int MAX_DELAY_FOR_INERTIA_IN_MS = 200;


    public static DecimalFormat format = new DecimalFormat("#.##");

    /**
     * Static, so one timestamp is shared by every FluidSelector instance; it is refreshed on each
     * onValueChanged broadcast.
     */
    public static long timeOfLastValueChange = 0;

    /**
     * Wall-clock time of the last horizontal drag step, compared with MAX_DELAY_FOR_INERTIA_IN_MS
     * when the finger lifts.
     */
    protected long dateOfLastMove = 0;

    protected Painter painter;
    protected Model model;
    /**
     * Value the model reports at the current center position; updated by drags, flings, moveTo
     * frames and the setSelection family, and handed to Painter.draw.
     */
    protected Object selection;

    protected GestureDetectorCompat gestureDetector;

    /**
     * Horizontal deltas of the latest drag events, in pixels per touch event; cleared when a new
     * drag starts and averaged in inertialDrag.
     */
    protected SizeCappedList<Float> speedHistory = new SizeCappedList<Float>(SPEED_HISTORY_SIZE);
    /**
     * Negated center position: the model position shown at the view's horizontal center is
     * -currentTranslationX, so a model point p is drawn at screen x = p + currentTranslationX +
     * width / 2. Written from the UI thread and from the fling and moveTo threads.
     */
    protected float currentTranslationX = 0f;
    /**
     * Latest horizontal speed in pixels per step; the fling thread decays it to 0.01 or below
     * before stopping.
     */
    protected float currentSpeedX = 0f;

    /**
     * Touch coordinates of the previous event, used both for per-event deltas and for the
     * once-per-gesture direction decision.
     */
    protected float lastTouchX;
    protected float lastTouchY;

    protected Direction dragDirection = Direction.NONE;

    /**
     * Drawn over the painter output in insertion order; getButtonUnder and getCapturingButton scan
     * in the same order, so an earlier button wins when two overlap.
     */
    protected ArrayList<VirtualButton> virtualButtons = new ArrayList<VirtualButton>();

    /**
     * True from an ACTION_DOWN that hits no button until the finger lifts; a running fling thread
     * polls it and stops as soon as a new drag begins.
     */
    protected boolean dragging = false;

    /**
     * Callbacks with empty defaults, so subclasses override only what they need. onValueChanged
     * fires as the centered value changes during drags, flings and at the end of moveTo;
     * onValueSet fires when a gesture settles or a value is set through setSelection. Either may
     * be called from a background thread.
     */
    public static abstract class Listener {
        public void onValueChanged(Object object) {

        }

        public void onValueSet(Object object) {

        }

        public void onTap(Object object) {

        }

        public void onLongPress(Object object, MotionEvent event) {

        }

    }

    ;

    /**
     * A set, so registering the same listener twice has no extra effect and callback order is
     * unspecified. The notify methods iterate it directly, so adding or removing listeners from
     * inside a callback can throw ConcurrentModificationException.
     */
    protected Set<Listener> listeners = new HashSet<Listener>();

    /**
     * Called by every constructor: the view handles its own touches and routes each event first
     * through a gesture detector that recognizes single taps and long presses.
     */
    protected void init() {

        setOnTouchListener(this);

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent event) {

                // In reset-on-tap mode a tap acts only inside the central half horizontally and
                // the top half vertically, where it animates back to resetOnTapValue; taps
                // elsewhere are ignored, and no tap notification is sent in this mode.
                if (resetOnTapValue != null) {
                    if (event.getX() > getWidth() / 4 && event.getX() < getWidth() * 3f / 4f
                            && event.getY() < getHeight() / 2) {
                        // Set before moveTo so the ease() run by the ACTION_UP that follows this
                        // tap does not redirect the animation; the onFinish callback clears it
                        // again.
                        requestedMove = true;

                        moveTo(resetOnTapValue, new Runnable() {
                            @Override
                            public void run() {
                                requestedMove = false;
                            }
                        });
                    }
                    return false;
                }

                // Model position under the finger: the center position -currentTranslationX plus
                // the finger's offset from the view center. Example: width 400, center position
                // 250, tap at x 300 gives 300 - 200 + 250 = 350, which for an ObjectSetModel with
                // 100 px objects is the fourth object.
                Object value = model.getValueAt(event.getX() - getWidth() / 2 - currentTranslationX);
                if (value != null) {
                    // A tap on a value other than the current selection animates it to the center
                    // when moveToTap is on; a tap on the selected value, or any tap while
                    // moveToTap is off, is reported through onTap instead.
                    if (moveToTap && !Equality.equal(value, selection)) {
                        Log.d(TAG, "############### TAP: MOVE TO SELECTION");
                        requestedMove = true;
                        moveTo(value, new Runnable() {
                            @Override
                            public void run() {
                                requestedMove = false;
                            }
                        });

                    } else {
                        notifyTap(value);
                    }
                }
                return false;
            }


            @Override
            public void onLongPress(MotionEvent event) {
                // Uses the same finger-to-position mapping as a single tap; a null value from the
                // model sends no notification.
                Object value = model.getValueAt(event.getX() - getWidth() / 2 - currentTranslationX);
                if (value != null) {
                    notifyLongPress(value, event);
                }
            }

        });
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // be sure no button remains pressed when we scroll out of sight
        for (VirtualButton button : virtualButtons) {
            button.setPressed(false);
        }
    }

    public FluidSelector(Context context) {
        super(context);
        init();
    }

    public FluidSelector(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public FluidSelector(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
    }

    public Painter getPainter() {
        return painter;
    }

    public void setModel(Model model) {
        this.model = model;
        // Starts with the practical range start at the center. The selection is not recomputed
        // here, so it keeps its old value until the next drag step or setSelection call.
        currentTranslationX = -model.getPracticalRangeStart();
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // With no painter nothing is drawn, not even the virtual buttons.
        if (painter == null) {
            return;
        }

        painter.draw(canvas, currentTranslationX, selection, model);

        // Buttons are drawn after the painter so they appear on top of the strip.
        for (VirtualButton button : virtualButtons) {
            button.draw(canvas);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        // The gesture detector sees each event before the switch below. On a tap's ACTION_UP,
        // onSingleTapUp therefore sets requestedMove and starts moveTo before inertialDrag runs,
        // and the ease() that inertialDrag may call then skips its own move.
        gestureDetector.onTouchEvent(motionEvent);

        // Looked up before the switch so a button that captured the gesture keeps receiving it;
        // while one captures, moves are not treated as drags.
        VirtualButton capturingButton = getCapturingButton();

        // Masking drops the pointer index bits so multi-touch actions match the plain action
        // constants.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragDirection = Direction.NONE;
                // Dropping moveToThread makes a running moveTo animation return at its next frame
                // without running its onFinish, which is why requestedMove is cleared here as
                // well.
                moveToThread = null;
                requestedMove = false;

                // instruct ancestor views that we want all events here
                getParent().requestDisallowInterceptTouchEvent(true);

                // The view size is passed because button centers are computed from it.
                VirtualButton button = getButtonUnder(getWidth(), getHeight(), motionEvent.getX(), motionEvent.getY());

                if (button != null) {
                    Log.d(TAG, "*************** ACTION_DOWN");
                    button.touchDown(motionEvent.getX(), motionEvent.getY());
                    invalidate();
                } else {
                    // Starting a drag: reset the reference point and the speed samples, and raise
                    // dragging so a fling still running from the previous gesture stops.
                    lastTouchX = motionEvent.getX();
                    lastTouchY = motionEvent.getY();
                    speedHistory.clear();
                    dragging = true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (capturingButton == null) {

                    // decide once per gesture whether the drag is mostly horizontal or vertical
                    if (dragDirection == Direction.NONE)
                        dragDirection = Math.abs(motionEvent.getX() - lastTouchX) > Math.abs(motionEvent.getY() - lastTouchY) ? Direction.HORIZONTAL : Direction.VERTICAL;

                    // Without a strength value every move scrolls horizontally, whatever direction
                    // was detected; with one, only a gesture that began horizontally scrolls.
                    if (!dissociateHorizontalDragFromVerticalDrag() || dragDirection == Direction.HORIZONTAL) {

                        dateOfLastMove = System.currentTimeMillis();

                        // Speed is the raw delta since the previous event, so it is measured per
                        // touch event, not per unit of time.
                        currentSpeedX = motionEvent.getX() - lastTouchX;
                        speedHistory.add(currentSpeedX);

                        // The model may add a force, given the translation (not the position) and
                        // the speed; ObjectSetModel and BitmapSetModel use it to pull slow motion
                        // toward an item's center.
                        float f = model.getForceAt(currentTranslationX, currentSpeedX);
                        currentSpeedX += f;
                        currentTranslationX += currentSpeedX;

                        // Clamped after moving so the center never leaves the model's practical
                        // range.
                        keepInBounds();

                        invalidate();
                        // Notifies only if the centered value actually changed.
                        handleValueChange();
                    }

                    if (dissociateHorizontalDragFromVerticalDrag() && dragDirection == Direction.VERTICAL) {

                        // Vertical drags adjust the selected value's strength: the fraction is the
                        // vertical delta over the view height, negated so dragging up increases
                        // it. Example: height 200 and a 20 px upward move give fraction -0.1 and
                        // an increment of +0.1.
                        float fraction = (motionEvent.getY() - lastTouchY) / getHeight();
                        if (model.hasStrengthValue()) {
                            model.changeStrength(selection, -fraction);
                            postInvalidate();
                        }
                    }

                    // Updated for every move of a non-captured gesture, vertical ones included, so
                    // the next delta covers one event only.
                    lastTouchX = motionEvent.getX();
                    lastTouchY = motionEvent.getY();
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger going down is ignored; the first finger keeps driving the drag.
                break;

            case MotionEvent.ACTION_POINTER_UP:
            // Lifting any finger, not only the last one, ends the drag or the button press.
            case MotionEvent.ACTION_UP:
                // Hands touch interception back to ancestors, undoing the request made on
                // ACTION_DOWN.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (capturingButton != null) {
                    Log.d(TAG, "*************** ACTION_UP ACTION_POINTER_UP");
                    capturingButton.touchUp(motionEvent.getX(), motionEvent.getY());
                    invalidate();
                } else {
                    dragging = false;
                    // Decides between stopping, snapping and a fling based on how recent and how
                    // fast the last moves were.
                    inertialDrag();
                }

                break;
        }

        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    /**
     * Asks the model for the value to settle on at the current position and animates there.
     * Nothing happens when the model returns null (ScaleModel outside integer mode,
     * BitmapSetModel) or while a tap-requested move is running.
     */
    public void ease() {
        Log.d(TAG, "############### EASE");
        Object value = model.easeTo(-currentTranslationX);
        if (value != null) {
            if (!requestedMove) {
                Log.d(TAG, "############### EASE TO: " + value);
                moveTo(value);
            }
        }
    }

    /**
     * Clamps the translation into [-practicalRangeEnd, -practicalRangeStart], the translation form
     * of keeping the center position within the practical range. Example: a practical range of 50
     * to 450 keeps currentTranslationX between -450 and -50.
     */
    public void keepInBounds() {
        float practicalRangeStartX = model.getPracticalRangeStart();
        float practicalRangeEndX = model.getPracticalRangeEnd();
        if (currentTranslationX > -practicalRangeStartX) {
            currentTranslationX = -practicalRangeStartX;
        } else if (currentTranslationX < -practicalRangeEndX) {
            currentTranslationX = -practicalRangeEndX;
        }
    }

    /**
     * Recomputes the centered value and calls onValueChanged only when it differs from the
     * previous selection, so moves within one item send nothing.
     */
    protected void handleValueChange() {
        Object newValue = model.getValueAt(-currentTranslationX);
        if (!Equality.equal(newValue, selection)) {
            selection = newValue;
            notifySelectionChanged();
        }
    }

    /**
     * Same update without notification; moveTo uses it on every animation frame and reports once
     * at the end.
     */
    protected void handleValueChangeSilent() {
        Object newValue = model.getValueAt(-currentTranslationX);
        if (!Equality.equal(newValue, selection)) {
            selection = newValue;
        }
    }


    /**
     * Mean of every stored sample, or 0 when there are none; used as the initial fling speed.
     */
    private void setCurrentSpeedFromAverageOfHistory() {

        currentSpeedX = 0f;
        if (!speedHistory.isEmpty()) {
            for (Float value : speedHistory) {
                currentSpeedX += value;
            }
            currentSpeedX /= speedHistory.size();
        }
    }

    /**
     * Mean of all samples except the one at the final index; with fewer than two samples it
     * returns 0. Example: samples 10, 8, 6, 2 give (10 + 8 + 6) / 3 = 8.
     */
    private float getAverageSpeedFromHistorySaveLast() {
        if (!speedHistory.isEmpty()) {
            float r = 0;
            for (int i = 0; i < speedHistory.size() - 1; i++) {
                r += speedHistory.get(i);
            }

            if (speedHistory.size() - 1 >= 1)
                return r / (speedHistory.size() - 1);
        }
        return 0f;
    }

    /**
     * Runs when the dragging finger lifts. A finger that rested too long only reports onValueSet,
     * with no snapping; a slow release reports onValueSet and eases; otherwise a background thread
     * keeps scrolling with decaying speed, then reports and eases.
     */
    protected void inertialDrag() {

        // if too much time elapsed since the last move, don't move by inertia
        if (System.currentTimeMillis() - dateOfLastMove > MAX_DELAY_FOR_INERTIA_IN_MS) {
            notifySelectionSet();
            return;
        }

        // check that speed is strong enough
        if (Math.abs(getAverageSpeedFromHistorySaveLast()) <= 4f) {
            // Four pixels per event or less, averaged without the final sample, counts as a slow
            // release.
            notifySelectionSet();
            ease();
            return;
        }

        // The fling starts from the mean of all samples, including the final one that the
        // threshold test left out.
        setCurrentSpeedFromAverageOfHistory();

        // The fling runs off the UI thread, so onValueChanged from handleValueChange and
        // onValueSet from notifySelectionSet reach listeners on this thread, and the view is
        // refreshed through postInvalidate.
        new Thread() {
            @Override
            public void run() {

                try {

                    float slowdown = 1f;

                    // Steps about every 16 ms until the speed falls to 0.01 pixels per step or
                    // below.
                    while (Math.abs(currentSpeedX) > 0.01f) {

                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                        }

                        // A new drag has taken over, so the fling ends without notifying or
                        // easing.
                        if (dragging) {
                            return;
                        }


                        float f = model.getForceAt(currentTranslationX, currentSpeedX);

                        currentSpeedX += f;


                        // when the speed is high, simply slow down but when it's low, also decelerate the slowdown
                        if (Math.abs(currentSpeedX) > 1f) {
                            // slowdown starts at 1, so the first fast steps keep full speed; it
                            // then shrinks by 0.1% per step, and since it multiplies every step
                            // the decay quickens over time.
                            currentSpeedX *= slowdown;
                        } else {
                            // Below 1 pixel per step the factor also depends on the signed speed.
                            // Example: with slowdown near 1, a speed of 0.5 is multiplied by 0.85
                            // to 0.425, while -0.5 is multiplied by 0.55 to -0.275.
                            currentSpeedX *= (0.7f + (currentSpeedX * 0.3f) / 1f) * slowdown;
                        }

                        slowdown *= 0.999f;

                        currentTranslationX += currentSpeedX;

                        // Clamping stops the center at the range ends; the speed itself keeps
                        // decaying as before.
                        keepInBounds();

                        handleValueChange();

                        postInvalidate();
                    }

                    // Reached only when the fling decays on its own, not when a new drag
                    // interrupts it.
                    notifySelectionSet();
                    ease();
                    return;


                } catch (OutOfMemoryError er) {
                }
            }
        }.start();
    }


    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Refreshes the shared static timestamp and calls onValueChanged on each listener. Unlike the
     * other notify methods it does not catch listener exceptions, so a throwable reaches the
     * caller.
     */
    public void notifySelectionChanged() {

        timeOfLastValueChange = System.currentTimeMillis();

        for (Listener listener : listeners) {
            listener.onValueChanged(selection);
        }
    }

    /**
     * Each listener is isolated: a throwable from one is logged through Crash and the others still
     * run.
     */
    public void notifySelectionSet() {
        for (Listener listener : listeners) {
            try {
                listener.onValueSet(selection);
            } catch (Throwable th) {
                Crash.logException(th);
            }
        }
    }

    public void notifyTap(Object tapValue) {
        for (Listener listener : listeners) {
            try {
                listener.onTap(tapValue);
            } catch (Throwable th) {
                Crash.logException(th);
            }
        }
    }

    public void notifyLongPress(Object tapValue, MotionEvent event) {
        for (Listener listener : listeners) {
            try {
                listener.onLongPress(tapValue, event);
            } catch (Throwable th) {
                Crash.logException(th);
            }
        }
    }


    /**
     * Jumps without animation and reports through onValueChanged. An equal value is ignored, and a
     * NaN position from the model means an unknown value, leaving everything unchanged. The
     * translation is set directly, without keepInBounds.
     */
    public void changeSelection(Object value) {
        if (!Equality.equal(value, selection)) {
            float positionOfValue = model.getPositionOfValue(value);
            if (Float.isNaN(positionOfValue)) {
                return;
            }

            currentTranslationX = -positionOfValue;
            selection = value;
            notifySelectionChanged();
            postInvalidate();
        }
    }
    /**
     * Jumps without animation and reports through onValueSet; an equal value does nothing.
     */
    public void setSelection(Object value) {
        if (!Equality.equal(value, selection)) {
            setSelectionWithForcedNotification(value);
        }
    }

    /**
     * Acts only when the predicate rejects the current selection; the model then gives the
     * position of the first match. ScaleModel and BitmapSetModel answer every predicate with
     * position 0.
     */
    public void setSelection(TypedPredicate<Object> predicate) {
        if (!predicate.eval(selection)) {
            setSelectionWithForcedNotification(predicate);
        }
    }

    /**
     * Like setSelection but reports onValueSet even when the value already is the selection.
     */
    public void setSelectionWithForcedNotification(Object value) {

        float positionOfValue = model.getPositionOfValue(value);
        if (Float.isNaN(positionOfValue)) {
            return;
        }

        currentTranslationX = -positionOfValue;

        selection = value;
        notifySelectionSet();
        postInvalidate();
    }

    public void setSelectionWithForcedNotification(TypedPredicate<Object> predicate) {

        float positionOfValue = model.getPositionOfValue(predicate);
        if (Float.isNaN(positionOfValue)) {
            return;
        }

        currentTranslationX = -positionOfValue;

        selection = selection;
        notifySelectionSet();
        postInvalidate();
    }

    public void moveTo(Object value) {
        moveTo(value, null);
    }

    /**
     * The animation thread currently allowed to run; replacing or nulling it stops the previous
     * one at its next frame.
     */
    protected Thread moveToThread;

    /**
     * Animates the center from the current position to the value's position over 300 ms on a new
     * thread, updating the selection silently each frame. At the end it sends onValueChanged once
     * if the selection differs from the one at the start, then runs onFinish; a cancelled
     * animation does neither.
     */
    public void moveTo(Object value, final Runnable onFinish) {
        final float targetPosition = model.getPositionOfValue(value);
        final float initialPosition = getCurrentPosition();

        // remember the selection so that a change can be reported once the move ends
        final Object initialSelection = selection;

        moveToThread = new Thread() {
            public void run() {

                final float interval = 300; // in millis

                long startTime = System.currentTimeMillis();
                do {

                    try {
                        // About 10 ms per frame, so a full move takes roughly 30 frames.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Another moveTo or an ACTION_DOWN has replaced this thread; stop without
                    // notifying.
                    if (moveToThread != this) {
                        return;
                    }

                    long timeSinceStart = System.currentTimeMillis() - startTime;

                    float position = 0;
                    // The last frame lands exactly on the target instead of relying on the curve's
                    // end value.
                    if (timeSinceStart >= interval) {
                        position = targetPosition;
                    } else {
                        // Easing receives the elapsed time, the start and target positions and the
                        // duration.
                        position = Easing.easeInOutQuart(timeSinceStart, initialPosition, targetPosition, interval);
                    }

                    // setCurrentPosition clamps into the practical range, so a target outside it
                    // stops at the nearest end.
                    setCurrentPosition(position);
                    handleValueChangeSilent();
                    postInvalidate();

                    if (timeSinceStart >= interval) {
                        break;
                    }

                } while (true);

                if (!Equality.equal(initialSelection, selection)) {
                    notifySelectionChanged();
                }
                postInvalidate();

                // Runs on this background thread, after the final notification.
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        };
        moveToThread.start();
    }


    /**
     * Jumps without animation or notification; equal values and NaN positions are ignored.
     */
    public void setSelectionSilent(Object value) {
        if (!Equality.equal(value, selection)) {
            float positionOfValue = model.getPositionOfValue(value);
            if (Float.isNaN(positionOfValue)) {
                return;
            }

            currentTranslationX = -positionOfValue;

            selection = value;
            postInvalidate();
        }
    }

    /**
     * Returns the first button that reports capturing; null means touch input goes to dragging.
     */
    public VirtualButton getCapturingButton() {
        for (VirtualButton button : virtualButtons) {
            if (button.capturesEvents()) {
                return button;
            }
        }
        return null;
    }

    /**
     * Hit test in insertion order, given the view size because button positions depend on it.
     */
    public VirtualButton getButtonUnder(float width, float height, float x, float y) {
        for (VirtualButton button : virtualButtons) {
            if (button.contains(width, height, x, y)) {
                return button;
            }
        }
        return null;
    }

    public void addVirtualButton(VirtualButton button) {
        virtualButtons.add(button);
    }

    /**
     * Horizontal and vertical drags are split only when the model supports strength, which
     * vertical drags then change.
     */
    public boolean dissociateHorizontalDragFromVerticalDrag() {
        return model.hasStrengthValue();
    }

    /**
     * Draws the whole strip each frame. It receives the translation, so a model position p appears
     * at x = p + currentTranslationX + canvas width / 2.
     */
    public static interface Painter {
        public void draw(Canvas canvas, float currentTranslationX, Object selection, Model model);
    }

    /**
     * Defaults for models with no pull force, no snap target and no strength; with
     * hasStrengthValue false, every drag scrolls horizontally.
     */
    public abstract static class AbstractModel implements Model {

        public float getForceAt(float x, float currentSpeedX) {
            return 0;
        }

        public Object easeTo(float position) {
            return null;
        }

        public float getStrength(Object value) {
            return 0;
        }

        public void changeStrength(Object value, float increment) {

        }

        public boolean hasStrengthValue() {
            return false;
        }
    }

    /**
     * Pixel-based mapping between positions along the strip, from 0 to getTotalRange, and the
     * values they stand for.
     */
    public static interface Model {
        public float getTotalRange();

        /**
         * The practical range bounds where the center may rest; drags, flings and
         * setCurrentPosition clamp to it.
         */
        public float getPracticalRangeStart();

        public float getPracticalRangeEnd();

        /**
         * Returns the value at a strip position; null is allowed where there is no value.
         */
        public Object getValueAt(float offset);

        /**
         * Receives the current translation (the negated position) and speed, and returns a speed
         * change added on each drag or fling step.
         */
        public float getForceAt(float x, float currentSpeedX);

        /**
         * Receives a position and returns the value to animate to when motion settles, or null for
         * no snapping.
         */
        public Object easeTo(float x);

        /**
         * NaN signals an unknown value; the selection setters then leave everything unchanged.
         */
        public float getPositionOfValue(Object value);

        public float getPositionOfValue(TypedPredicate<Object> predicate);

        public float getStrength(Object value);

        public void changeStrength(Object value, float increment);

        public boolean hasStrengthValue();

    }


    /**
     * Sets the center position clamped into the practical range; without a model no clamping is
     * done. Example: with a range of 50 to 450, a position of 20 becomes 50.
     */
    public void setCurrentPosition(float position) {
        currentTranslationX = -position;
        if (model != null) {
            if (-currentTranslationX < model.getPracticalRangeStart()) {
                currentTranslationX = -model.getPracticalRangeStart();
            } else if (-currentTranslationX > model.getPracticalRangeEnd()) {
                currentTranslationX = -model.getPracticalRangeEnd();
            }

        }
    }


    public float getCurrentPosition() {
        return -currentTranslationX;
    }

    public Object getSelection() {
        return selection;
    }

    public Model getModel() {
        return model;
    }

    /**
     * Non-static, so it reads resource sizes through the enclosing view's context. Draws a ruler
     * for a ScaleModel: a centered value label, optional second line and subtext, a tick line with
     * labels, a red center pointer, faded edges and patterned areas outside the practical range.
     */
    public class ScalePainter implements Painter {

        public Paint paint = new Paint();
        public DecimalFormat format = new DecimalFormat("#.##");

        public Bitmap proPattern;

        public ScalePainter(Context context) {
            // The pattern bitmap tiles the areas between the scale's limits and its practical
            // range.
            proPattern = BitmapFactory.decodeResource(context.getResources(), R.drawable.pro_pattern);
        }

        /**
         * Returns this so calls can be chained.
         */
        public ScalePainter setFormat(DecimalFormat format) {
            this.format = format;
            return this;
        }

        /**
         * Top label for the centered value; subclasses override this and the next two methods to
         * change or add text, and a null return hides that line.
         */
        public String getLeftText(float value) {
            return format.format(value);
        }

        public String getRightText(float value) {
            return null;
        }

        public String getBottomSubText(float value) {
            return null;
        }

        @Override
        public void draw(Canvas canvas, float currentTranslationX, Object selection, Model model) {

            // Works only with a ScaleModel; any other model makes this cast fail.
            ScaleModel scaleModel = (ScaleModel) model;

            // The height comes from the clip bounds, while widths come from the full canvas.
            int height = canvas.getClipBounds().height();

            {
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);

                canvas.drawRect(0, 0, canvas.getWidth(), height, paint);
            }

            // The tip of the scale is horizontally centered
            float centerX = canvas.getWidth() / 2;
            // The pointer triangle spans from 90% of the height to the bottom, and its base is 10%
            // of the height wide.
            float centerY1 = 0.9f * (float) height;
            float centerXWidth = 0.05f * (float) height;
            float centerFromX = centerX - centerXWidth;
            float centerToX = centerX + centerXWidth;

            final float middleXValue = -currentTranslationX;
            // Model positions at the left and right edges of the view; subtracting startXValue
            // turns a position into a screen x.
            final float startXValue = middleXValue - (float) (canvas.getWidth() / 2);
            final float endXValue = middleXValue + (float) (canvas.getWidth() / 2);
            // Casts the model value to Number, as every ScaleModel value is a Float.
            final float currentValue = ((Number) scaleModel.getValueAt(middleXValue)).floatValue();

            {
                paint.setColor(Color.BLACK);

                float sz = getContext().getResources().getDimensionPixelSize(R.dimen.scaleSelectionLabelTextSize);
                paint.setTextSize(sz);

                String text = getLeftText(currentValue);

                String rightText = getRightText(currentValue);

                if (text != null) {
                    // The label is upper-cased and centered horizontally, with its baseline at one
                    // fifth of the height.
                    text = text.toUpperCase();

                    float leftTextWidth = paint.measureText(text);
                    float topMarginTextRatio = 1f / 5f;
                    float topMarginTextPixels = (float) height * topMarginTextRatio;
                    canvas.drawText(text, ((float) canvas.getWidth() - leftTextWidth) / 2, topMarginTextPixels, paint);
                }

                if (rightText != null) {

                    float sza = getContext().getResources().getDimensionPixelSize(R.dimen.scaleSelectionValueTextSize);
                    paint.setTextSize(sza);
                    float rightTextWidth = paint.measureText(rightText);
                    // The second line uses a larger text size and sits at 45% of the height, also
                    // centered.
                    float topMarginTextPixels = (float) height * 0.45f;
                    canvas.drawText(rightText, ((float) canvas.getWidth() - rightTextWidth) / 2, topMarginTextPixels, paint);

                    String subText = getBottomSubText(currentValue);
                    if (subText != null) {

                        float szb = getContext().getResources().getDimensionPixelSize(R.dimen.selectorSubTextSize);
                        paint.setTextSize(szb);

                        // Subtext starts at (width + line width + margin) / 2, which is half a
                        // margin past the right edge of the centered second line.
                        canvas.drawText(subText, ((float) canvas.getWidth() + rightTextWidth + getResources().getDimension(R.dimen.large_horizontal_margin)) / 2, topMarginTextPixels, paint);
                    }
                }


            }

            float leftTickValueMinusOffset = startXValue;
            float rightTickValueMinusOffset = endXValue;

            // Values at the view edges, limited to the scale's minValue and maxValue so ticks are
            // never drawn outside the scale.
            leftTickValueMinusOffset = Math.max(scaleModel.minValue, ((Number) scaleModel.getValueAt(leftTickValueMinusOffset)).floatValue());
            rightTickValueMinusOffset = Math.min(scaleModel.maxValue, ((Number) scaleModel.getValueAt(rightTickValueMinusOffset)).floatValue());

            // Value spanned by 3% of the scale's pixel width. Example: values 0 to 1000 over 1000
            // px give 1000 / 30, about 33.3.
            double scale = (scaleModel.maxValue - scaleModel.minValue) / (scaleModel.getTotalRange() * 0.03);

            // The tick step is the largest of three MathUtils results built from that span with
            // factors 1, 2 and 5.
            float tickInterval = (float) MathUtils.max(
                    MathUtils.getSmallerDecimultiple(scale, 1.0),
                    MathUtils.getSmallerDecimultiple(scale, 2.0),
                    MathUtils.getSmallerDecimultiple(scale, 5.0));

            // we show middle ticks for pure round orders of magnitude
            float middleTickInterval = tickInterval * 4;
            // Labeled, longer ticks come every middleTickInterval, derived from four tick steps
            // through MathUtils.
            middleTickInterval = (float) MathUtils.getLargerDecimultiple(middleTickInterval, 1);

            paint.setColor(Color.BLACK);

            int tickWidth = getContext().getResources().getDimensionPixelSize(R.dimen.tick_width);
            paint.setStrokeWidth(tickWidth);

            // main scale line
            {
                float topMarginScale = centerY1 - 0.075f * (float) height;
                // The main line runs only between the clamped edge values, so it stops where the
                // scale ends.
                float xLeft = scaleModel.getPositionOfValue(leftTickValueMinusOffset) - startXValue;
                float xRight = scaleModel.getPositionOfValue(rightTickValueMinusOffset) - startXValue;
                canvas.drawLine(xLeft, topMarginScale, xRight, topMarginScale, paint);

                paint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.scaleTickTextSize));
                float tickSizeRatio = 0.1f;
                float tickSize = (float) height * tickSizeRatio;
                paint.setColor(Color.BLACK);
                float minSpaceBetweenTexts = getResources().getDimensionPixelSize(R.dimen.tick_text_interspace);

                // Linear mode: ticks at whole multiples of the step within the visible range.
                // Example: visible values 12 to 87 with step 10 give i from 2 to 8, ticks 20 to
                // 80.
                if (scaleModel.logModeExponent == 0) {

                    int order = (int) Math.ceil(leftTickValueMinusOffset / tickInterval);
                    int rightOrder = (int) Math.floor(rightTickValueMinusOffset / tickInterval);
                    for (int i = order; i <= rightOrder; i++) {
                        float tickValue = i * tickInterval;
                        float dtx = scaleModel.getPositionOfValue(tickValue) - startXValue;
                        float tickSize2 = centerXWidth;

                        float j = tickValue / middleTickInterval;
                        // A tick is labeled and lengthened when its value divided by
                        // middleTickInterval is an integer, within 1e-4.
                        if (MathUtils.approxEqual(j, (int) j, 1e-4)) {
                            String text = format.format(tickValue);
                            float textWidth = paint.measureText(text);
                            canvas.drawText(text, dtx - textWidth / 2, topMarginScale - tickSize - 5, paint);
                            tickSize2 = height * 0.1f;
                        }

                        canvas.drawLine(dtx, topMarginScale - tickSize2, dtx, topMarginScale + tickSize2, paint);
                    }
                } else {

                    // Log mode walks from the power of ten at or below the left value, stepping by
                    // the current power of ten. Example: visible values 3 to 250 visit 1 and 2
                    // (skipped as below 3), then 3 to 10, then 20 to 100, then 200, and stop at
                    // 300.
                    int order = (int) Math.floor(Math.log10(leftTickValueMinusOffset));
                    float tickValue = (float) Math.pow(10, order);
                    // Right edge of the last label drawn; it starts at Float.MIN_VALUE, a tiny
                    // positive number, so the first intermediate label only has to start right of
                    // x = 0.
                    float nextDotLeft = Float.MIN_VALUE;
                    // we test if we don't have a number to the right that will fight with the order of magnitude
                    float orderOfMagnitudeTextRight = (float) Math.pow(10, order + 1);
                    float dtx = scaleModel.getPositionOfValue(orderOfMagnitudeTextRight) - startXValue;
                    // the left and right of our order of magnitude will allow us to draw inbetween tick values
                    float orderOfMagnitudeTextLeft = dtx - paint.measureText(format.format(orderOfMagnitudeTextRight)) / 2 - minSpaceBetweenTexts;
                    while (tickValue <= rightTickValueMinusOffset) {
                        if (tickValue >= leftTickValueMinusOffset) {
                            dtx = scaleModel.getPositionOfValue(tickValue) - startXValue;
                            float tickSize2 = centerXWidth;
                            // Powers of ten always get a label and a long tick, and they move the
                            // point where the next label may start.
                            if (MathUtils.approxEqual(tickValue, Math.pow(10, (int) Math.log10(tickValue)), 1e-3)) {
                                String text = format.format(tickValue);
                                float textWidth = paint.measureText(text);
                                canvas.drawText(text, dtx - textWidth / 2, topMarginScale - tickSize - 5, paint);
                                tickSize2 = height * 0.1f;
                                nextDotLeft = dtx + textWidth / 2;
                                nextDotLeft += minSpaceBetweenTexts;
                            } else {
                                String text = format.format(tickValue);
                                float textWidth = paint.measureText(text) / 2;
                                // Other values get a label only when it fits between the previous
                                // label plus the minimum gap and the next power-of-ten label minus
                                // that gap; their tick stays short.
                                if (dtx - textWidth > nextDotLeft && (dtx + textWidth) < orderOfMagnitudeTextLeft) {
                                    canvas.drawText(text, dtx - textWidth, topMarginScale - tickSizeRatio * (float) height - 5, paint);
                                    nextDotLeft = dtx + textWidth;
                                    nextDotLeft += minSpaceBetweenTexts;
                                }
                            }
                            canvas.drawLine(dtx, topMarginScale - tickSize2, dtx, topMarginScale + tickSize2, paint);
                        }
                        // we have switched to a new order, update the orderOfMagnitudeTextLeft value
                        if (tickValue >= Math.pow(10, order + 1)) {
                            order = order + 1;
                            orderOfMagnitudeTextRight = (float) Math.pow(10, order + 1);
                            dtx = scaleModel.getPositionOfValue(orderOfMagnitudeTextRight) - startXValue;
                            // the left and right of our order of magnitude will allow us to draw inbetween tick values
                            orderOfMagnitudeTextLeft = dtx - paint.measureText(format.format(orderOfMagnitudeTextRight)) / 2 - minSpaceBetweenTexts;
                        }
                        // The next value is the current one plus 10^order, rounded to a whole
                        // multiple of 10^order so float drift does not build up.
                        tickValue = (float) (Math.round((tickValue + Math.pow(10, order)) / Math.pow(10, order)) * Math.pow(10, order));
                    }
                }
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            paint.setAntiAlias(true);

            float triangleBottom = height;
            {
                Path path = new Path();
                path.moveTo(centerX, centerY1);
                path.lineTo(centerFromX, triangleBottom);
                path.lineTo(centerToX, triangleBottom);
                path.lineTo(centerX, centerY1);
                canvas.drawPath(path, paint);
            }

            // White at both edges fading to transparent over the middle 60%, painted over the area
            // from 35% of the height to the bottom so ticks fade out toward the sides.
            int[] fadeGradientColors = new int[]{Color.WHITE, Color.argb(0, 255, 255, 255), Color.argb(0, 255, 255, 255), Color.WHITE};
            float[] fadeGradientPositions = new float[]{0f, 0.2f, 0.8f, 1f};
            LinearGradient gradient = new LinearGradient(0, 0, canvas.getWidth(), 0, fadeGradientColors, fadeGradientPositions, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawRect(0, (float) height * 0.35f, canvas.getWidth(), triangleBottom, paint);

            paint.setShader(null);

            // restricted zone drawing
            paint.setShader(new BitmapShader(proPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
            paint.setStyle(Paint.Style.FILL);

            // Patterned areas start at 2/5 of the height and reach the bottom.
            float leftTopMargin = 2f / 5f;

            {
                // The left area spans from the position of minValue to the practical start; with
                // no practical start both are 0 and the area is empty.
                float minXRestrictedValueMinusOffset = scaleModel.getPositionOfValue(scaleModel.minValue) - startXValue;
                float maxXRestrictedValueMinusOffset = scaleModel.getPracticalRangeStart() - startXValue;
                canvas.drawRect(minXRestrictedValueMinusOffset, leftTopMargin * height, maxXRestrictedValueMinusOffset, triangleBottom, paint);
            }

            {
                // The right area spans from the practical end to the position of maxValue.
                float goodValueEnd = scaleModel.getPracticalRangeEnd() - startXValue;
                float maxXRestrictedValueMinusOffset = scaleModel.getPositionOfValue(scaleModel.maxValue) - startXValue;
                canvas.drawRect(goodValueEnd, leftTopMargin * height, maxXRestrictedValueMinusOffset, triangleBottom, paint);
            }

            paint.setShader(null);
        }


    }

    /**
     * Static dark variant of the ruler with fixed pixel sizes: a translucent black background, the
     * centered value in cyan rounded to a whole number, unlabeled white ticks, a cyan pointer,
     * darkened edges and a cyan frame. It also requires a ScaleModel.
     */
    public static class ScalePainter2 implements Painter {

        Paint paint = new Paint();
        DecimalFormat format = new DecimalFormat("#");

        @Override
        public void draw(Canvas canvas, float currentTranslationX, Object selection, Model model) {

            ScaleModel scaleModel = (ScaleModel) model;

            int height = canvas.getClipBounds().height();

            paint.setColor(Color.argb(160, 0, 0, 0));
            paint.setStyle(Paint.Style.FILL);


            canvas.drawRect(0, 0, canvas.getWidth(), height, paint);



            // The tip of the scale is horizontally centered
            float centerX = canvas.getWidth() / 2;

            final float middleXValue = -currentTranslationX;


            final float startXValue = middleXValue - (float) (canvas.getWidth() / 2);

            float tickLeftValueMinusTranslation = middleXValue - (float) (canvas.getWidth() / 2);
            float tickRightValueMinusTranslation = middleXValue + (float) (canvas.getWidth() / 2);

            final float configurationValue = ((Number) scaleModel.getValueAt(middleXValue)).floatValue();

            {
                paint.setTextSize(48);
                paint.setColor(Color.CYAN);

                String text = format.format(configurationValue);
                float leftTextWidth = paint.measureText(text);
                float topMarginTextRatio = 2f / 5f;
                float topMarginTextPixels = (float) height * topMarginTextRatio;

                canvas.drawText(text, ((float) canvas.getWidth() - leftTextWidth) / 2, topMarginTextPixels, paint);
            }

            {
                // Integer arithmetic: the tick line sits at two thirds of the height, rounded
                // down.
                float topMarginScale = height * 2 / 3;

                float leftTickValueMinusTranslation = tickLeftValueMinusTranslation;
                float rightTickValueMinusTranslation = tickRightValueMinusTranslation;

                leftTickValueMinusTranslation = Math.max(scaleModel.minValue, ((Number) scaleModel.getValueAt(leftTickValueMinusTranslation)).floatValue());
                rightTickValueMinusTranslation = Math.min(scaleModel.maxValue, ((Number) scaleModel.getValueAt(rightTickValueMinusTranslation)).floatValue());

                double scale = (scaleModel.maxValue - scaleModel.minValue) / (scaleModel.getTotalRange() * 0.03);

                float tickInterval = (float) MathUtils.max(
                        MathUtils.getSmallerDecimultiple(scale, 1),
                        MathUtils.getSmallerDecimultiple(scale, 2),
                        MathUtils.getSmallerDecimultiple(scale, 5));

                // Floor and ceil include the nearest step beyond each visible edge value, so the
                // outermost ticks may fall past the ends of the main line.
                int order = (int) Math.floor(leftTickValueMinusTranslation / tickInterval);
                int rightOrder = (int) Math.ceil(rightTickValueMinusTranslation / tickInterval);

                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(2);

                float x1 = scaleModel.getPositionOfValue(leftTickValueMinusTranslation) - startXValue;
                float x2 = scaleModel.getPositionOfValue(rightTickValueMinusTranslation) - startXValue;
                canvas.drawLine(x1, topMarginScale, x2, topMarginScale, paint);

                for (int i = order; i <= rightOrder; i++) {
                    float tickValue = i * tickInterval;
                    float dtx = scaleModel.getPositionOfValue(tickValue) - startXValue;
                    canvas.drawLine(dtx, topMarginScale - 15, dtx, topMarginScale + 15, paint);
                }
            }

            {
                // The pointer is 20 px tall with a 20 px base on the bottom edge.
                float triangleTop = height - 20;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.CYAN);
                paint.setAntiAlias(true);
                Path path = new Path();
                path.moveTo(centerX, triangleTop);
                path.lineTo(centerX - 10, height);
                path.lineTo(centerX + 10, height);
                path.lineTo(centerX, triangleTop);
                canvas.drawPath(path, paint);
            }

            {
                // Edges are darkened by up to half-opaque black, fading out over the outer 30% on
                // each side.
                int[] fadeGradientColors = new int[]{Color.argb(128, 0, 0, 0), Color.argb(0, 0, 0, 0), Color.argb(0, 0, 0, 0), Color.argb(128, 0, 0, 0)};
                float[] fadeGradientPositions = new float[]{0f, 0.3f, 0.7f, 1f};
                LinearGradient linearGradient = new LinearGradient(0, 0, canvas.getWidth(), 0, fadeGradientColors, fadeGradientPositions, Shader.TileMode.CLAMP);
                paint.setShader(linearGradient);
                paint.setStyle(Paint.Style.FILL);

                canvas.drawRect(0, 0, canvas.getWidth(), height, paint);

                paint.setShader(null);

                paint.setColor(Color.CYAN);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(0, 0, canvas.getWidth(), height, paint);


            }

        }
    }

    /**
     * Numeric model mapping positions 0 to widthInPixels onto values minValue to maxValue,
     * linearly or logarithmically, optionally rounded to an integer multiple. Values are returned
     * as Float, and the practical range can be narrower than the scale.
     */
    public static class ScaleModel extends AbstractModel {
        public float minValue = 0;
        public float maxValue = 1000;

        public int intModeMultiple = 0;
        /**
         * Any nonzero value selects the logarithmic mapping; the exponent's value itself is not
         * used in the calculations.
         */
        public float logModeExponent = 0f;

        // only the integer mode has discrete values to ease to, otherwise we don't ease.
        @Override
        public Object easeTo(float positionInPixels) {
            // Snaps only in integer mode: the rounded value at the position becomes the moveTo
            // target, so the strip settles exactly on a multiple.
            if (intModeMultiple > 0) {
                return getValueAt(positionInPixels);
            }
            return null;
        }


        public boolean integer = false;

        /**
         * Total strip length in pixels, converted once from dp at construction.
         */
        public float widthInPixels;

        /**
         * Null means the practical range reaches that end of the strip.
         */
        public Float practicalStartValue;
        public Float practicalEndValue;

        public ScaleModel(Context context, float widthInDp) {
            this.widthInPixels = AndroidUtils.dpToPixels(context, widthInDp);
        }

        public ScaleModel(Context context, float widthInDp, float practicalStartValue, float practicalEndValue) {
            this.widthInPixels = AndroidUtils.dpToPixels(context, widthInDp);
            this.practicalStartValue = practicalStartValue;
            this.practicalEndValue = practicalEndValue;
        }

        public ScaleModel(Context context, float widthInDp, float maxValue, float practicalStartValue, float practicalEndValue) {
            this.widthInPixels = AndroidUtils.dpToPixels(context, widthInDp);
            this.practicalStartValue = practicalStartValue;
            this.practicalEndValue = practicalEndValue;
            this.maxValue = maxValue;
        }

        public ScaleModel(Context context, float widthInDp, float minValue, float maxValue, float practicalStartValue, float practicalEndValue) {
            this.widthInPixels = AndroidUtils.dpToPixels(context, widthInDp);
            this.practicalStartValue = practicalStartValue;
            this.practicalEndValue = practicalEndValue;
            this.minValue = minValue;
            this.maxValue = maxValue;


        }

        @Override
        public float getTotalRange() {
            return widthInPixels;
        }

        @Override
        public float getPracticalRangeStart() {
            // A null start means position 0.
            return practicalStartValue != null ? getPositionOfValue(practicalStartValue) : 0;
        }

        @Override
        public float getPracticalRangeEnd() {
            // A null end means the full strip width.
            return practicalEndValue != null ? getPositionOfValue(practicalEndValue) : getTotalRange();
        }

        @Override
        public Object getValueAt(float x) {
            float v;
            if (logModeExponent == 0) {
                // Example: min 0, max 1000, width 500 px: position 125 gives 0 + 0.25 * 1000 =
                // 250.
                v = minValue + (x / getTotalRange()) * (maxValue - minValue);
            } else {
                double vlmin = Math.log10(minValue);
                // Interpolates the base-10 logarithm. Example: min 1, max 1000, width 300 px:
                // position 100 gives 0 + 3 * 100 / 300 = 1, so the value is 10.
                double logV = vlmin + (Math.log10(maxValue) - vlmin) * x / getTotalRange();
                v = (float) Math.pow(10, logV);
            }

            if (intModeMultiple > 0) {
                // Rounds to the nearest multiple. Example: 37.4 with multiple 5 gives round(7.48)
                // = 7, so 35.
                return (float) Math.round(v / intModeMultiple) * intModeMultiple;
            } else {
                return v;
            }
        }

        @Override
        public float getPositionOfValue(Object value) {
            // Inverse of getValueAt without the integer rounding; the value must be a Number or
            // the cast throws. Example: linear 0 to 1000 over 500 px puts 250 at 125.
            float f = ((Number) value).floatValue();
            if (logModeExponent == 0) {
                return getTotalRange() * (f - minValue) / (maxValue - minValue);
            } else {
                double vm = Math.log10(minValue);
                double vM = Math.log10(maxValue);
                return (float) (getTotalRange() * (Math.log10(f) - vm) / (vM - vm));
            }
        }

        @Override
        public float getPositionOfValue(TypedPredicate<Object> predicate) {
            // Predicates are not resolved by this model; every one maps to position 0.
            return 0;
        }

        // no force for a scale, we freely navigate
        @Override
        public float getForceAt(float x, float currentSpeed) {
            return 0;
        }


        /**
         * Either bound may be null to reach that end of the strip. Returns this for chaining, as
         * do the setters below.
         */
        public ScaleModel setPracticalRange(Float minPracticalValue, Float maxPracticalValue) {
            this.practicalStartValue = minPracticalValue;
            this.practicalEndValue = maxPracticalValue;
            return this;
        }

        /**
         * Both bounds are unboxed, so neither may be null. widthInPixels stays the same, so the
         * same pixels now cover the new value span.
         */
        public ScaleModel setRange(Float minValue, Float maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            return this;
        }


        // don't use both intMode and logMode!
        public ScaleModel setIntModeMultiple(int multiple) {
            this.intModeMultiple = multiple;
            return this;
        }

        // log mode needs a positive min value
        public ScaleModel setLogModeExponent(float exponent) {
            this.logModeExponent = exponent;
            return this;
        }

    }

    /**
     * Model whose values are Integer indices into a row of bitmaps laid side by side, each as wide
     * as its pixel width; the whole row is the practical range.
     */
    public static class BitmapSetModel extends AbstractModel {
        public Bitmap[] bitmaps;
        public int totalSize;

        public BitmapSetModel(Bitmap... bitmaps) {
            this.bitmaps = bitmaps;
            totalSize = 0;
            for (Bitmap bitmap : bitmaps) {
                totalSize += bitmap.getWidth();
            }
        }

        @Override
        public float getTotalRange() {
            return totalSize;
        }

        @Override
        public float getPracticalRangeStart() {
            return 0;
        }

        @Override
        public float getPracticalRangeEnd() {
            return getTotalRange();
        }

        /**
         * Returns the first index whose right edge is at or beyond x. Example: widths 100, 150 and
         * 100: x 120 passes 100 and stops at 250, giving index 1. Positions past the end give the
         * last index.
         */
        @Override
        public Object getValueAt(float x) {
            int sum = 0;
            int index = 0;
            for (Bitmap bitmap : bitmaps) {
                sum += bitmap.getWidth();
                if (x <= sum) {
                    return index;
                }
                index++;
            }
            return bitmaps.length - 1;
        }

        @Override
        public float getForceAt(float x, float currentSpeed) {

            // Fast motion is left alone; only at 10 pixels per step or less does the pull toward a
            // bitmap's center apply.
            if (Math.abs(currentSpeed) > 10) {
                return 0;
            }
            int sum = 0;
            for (Bitmap bitmap : bitmaps) {
                sum += bitmap.getWidth();

                if (-x <= sum) {
                    // x is the translation, so -x is the position; this is how far it lies right
                    // of the center of the bitmap containing it.
                    float distToTheRight = -x - (sum - bitmap.getWidth() / 2f);
                    float c = 1f / 2f; // a coeff of 1 is perhaps too much
                    // Simplifies to half that distance; since translation grows by the speed, a
                    // positive speed moves the position left, toward the center.
                    float targetSpeed = -(distToTheRight * c - distToTheRight);

                    // Only caps the speed: when the target is slower than the current speed, the
                    // returned force makes the new speed exactly the target. Example: widths 100
                    // and 150, position 180, center 175, target 2.5; a speed of 8 gets force -5.5
                    // and becomes 2.5.
                    if (Math.abs(targetSpeed) < Math.abs(currentSpeed)) {
                        return (targetSpeed - currentSpeed);
                    } else {
                        return 0;
                    }

                }
            }
            return 0;
        }

        @Override
        public float getPositionOfValue(Object value) {
            // The value must be an Integer index. The center is the left edge plus half the width,
            // rounded down by integer division; example: widths 100 and 150 put index 1 at 175. An
            // index past the end gives totalSize.
            int targetIndex = (Integer) value;
            int index = 0;
            int sum = 0;
            for (Bitmap bitmap : bitmaps) {
                if (index == targetIndex) {
                    return sum + bitmap.getWidth() / 2;
                }
                sum += bitmap.getWidth();
                index++;
            }
            return totalSize;
        }

        @Override
        public float getPositionOfValue(TypedPredicate<Object> predicate) {
            return 0;
        }
    }

    /**
     * Renders each object through the abstract five-argument paint into a bitmap cache keyed by
     * the object. A missing bitmap is drawn with the fast variant straight onto the canvas while a
     * low-priority thread builds the full version and invalidates the view. The view's context
     * must be an Activity, since invalidation is posted through runOnUiThread.
     */
    public abstract static class CachedObjectPainter implements ObjectPainter {

        /**
         * Changed by every clear; a background render that sees a different value on completion
         * discards its result.
         */
        protected long clearCacheTimeStamp = System.currentTimeMillis();

        /**
         * newElement renders the object at 1.5 times the configured size in full (non-fast) mode,
         * and returns null when memory runs out, which paint then treats as blank.
         */
        protected FixedSizeCache<Object, Bitmap> cache = new FixedSizeCache<Object, Bitmap>(1000) {
            @Override
            public Bitmap newElement(Object key) {
                cacheWidth = (int) (width * 1.5f);
                cacheHeight = (int) (height * 1.5f);

                try {
                    Bitmap bitmap = Bitmap.createBitmap(cacheWidth, cacheHeight, Bitmap.Config.ARGB_8888);
                    paint(key, new Canvas(bitmap), cacheWidth, cacheHeight, false);
                    return bitmap;
                } catch (OutOfMemoryError er) {
                    return null;
                }
            }
        };

        /**
         * Keys already given a render thread, guarded by synchronizing on the set itself; a key is
         * not rendered again until a clear removes it.
         */
        protected HashSet<Object> computed = new HashSet<Object>();

        protected View view;

        protected float width;
        protected float height;

        /**
         * Size of the cached bitmaps, set when one is created and used as the source rectangle
         * when scaling them to the requested size.
         */
        protected int cacheWidth;
        protected int cacheHeight;

        protected Rect src = new Rect();
        protected RectF dest = new RectF();

        public CachedObjectPainter(final View view, float width, float height) {
            this.view = view;

            this.width = width;
            this.height = height;
        }


        abstract public void paint(final Object key, Canvas canvas, float width, float height, boolean fast);

        @Override
        public void paint(final Object key, Canvas canvas, float width, float height) {

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            // Cached bitmaps are scaled from their 1.5x size into the requested width and height,
            // with bitmap filtering.
            if (cache.containsKey(key)) {
                Bitmap bitmap = cache.get(key);
                src.left = 0;
                src.top = 0;
                src.right = cacheWidth;
                src.bottom = cacheHeight;
                dest.left = 0;
                dest.top = 0;
                dest.right = width;
                dest.bottom = height;

                // A null entry means rendering ran out of memory; nothing is drawn.
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, src, dest, paint);
                }
            } else {
                // Fast render now, full render later on a worker thread.
                paint(key, canvas, width, height, true);

                asynchPaint(key);
            }
        }

        /**
         * Drops every cached bitmap and scheduled key so all objects render again, moves the
         * timestamp so renders in progress discard their output, and posts an invalidation.
         */
        public void clearCache() {

            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    view.invalidate();
                }
            });

            synchronized (computed) {

                clearCacheTimeStamp = System.currentTimeMillis();

                cache.clear();
                computed.clear();
            }
        }

        /**
         * Same as clearCache, for a single key.
         */
        public void clearFromCache(final Object key) {

            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    view.invalidate();
                }
            });

            synchronized (computed) {

                clearCacheTimeStamp = System.currentTimeMillis();

                cache.remove(key);
                computed.remove(key);
            }
        }


        /**
         * Starts at most one render thread per key until the key is cleared; the check and the
         * insert happen under one lock.
         */
        protected void asynchPaint(final Object key) {
            synchronized (computed) {
                if (computed.contains(key)) {
                    return;
                }
                computed.add(key);
            }

            Thread thread = new Thread() {
                @Override
                public void run() {

                    try {

                        // Captures the timestamp before rendering, to detect a clear that happens
                        // meanwhile.
                        final long startTimeStamp = clearCacheTimeStamp;
                        // Called on this worker thread so any newElement rendering of a missing
                        // key happens off the UI thread.
                        cache.get(key);
                        // A clear ran during the render, so the bitmap may reflect old data; drop
                        // it.
                        if (startTimeStamp != clearCacheTimeStamp) {
                            cache.remove(key);
                            return;
                        }
                        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                            public void run() {
                                view.invalidate();
                            }
                        });
                    } catch (Throwable e) {
                        Crash.log("Problem generating image in CachedObjectPainter: " + e.getMessage());
                    }
                }
            };
            // Low priority keeps rendering from competing with the UI.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

        }

        /**
         * Removes only the bitmap; the key stays in computed and no invalidation is posted.
         */
        public void removeFromCache(Object key) {
            cache.remove(key);
        }
    }

    /**
     * Paints each object as the drawable resource mapped to it, centered at natural size on white;
     * objects without a mapping get plain white. The fast flag is ignored.
     */
    public static class AssociativeObjectPainter extends CachedObjectPainter {

        Resources resources;

        HashMap<Object, Integer> drawablesByObject;

        public AssociativeObjectPainter(View view, float width, float height, Resources resources, HashMap<Object, Integer> drawablesByObject) {
            super(view, width, height);
            this.drawablesByObject = drawablesByObject;
            this.resources = resources;
        }

        @Override
        public void paint(final Object key, final Canvas canvas, final float width, final float height, final boolean fast) {

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            canvas.drawRect(0, 0, width, height, paint);

            Integer resourceId = drawablesByObject.get(key);
            if (resourceId == null) {
                return;
            }

            // Decodes the resource on every call; reuse happens one level up, in the bitmap cache.
            Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
            canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, paint);
        }
    }

    /**
     * NamedObjectPainter whose representation is a drawable chosen per object by getDrawableId and
     * scaled into the container.
     */
    public abstract static class AssociativeNamedObjectPainter extends NamedObjectPainter {
        Resources resources;

        public AssociativeNamedObjectPainter(float width, float height, View view, Resources resources) {
            super(width, height, view);
            this.resources = resources;
        }

        public abstract Integer getDrawableId(Object object);

        public Bitmap getBitmap(Object object) {
            Integer resId = getDrawableId(object);
            if (resId == null) {
                return null;
            }
            return BitmapFactory.decodeResource(resources, resId);
        }

        /**
         * True scales the bitmap to cover the container and crops it; false scales it to fit
         * inside.
         */
        public boolean fitCanvasInBitmap(Object object) {
            return true;
        }

        @Override
        public void paintRepresentation(Object object, Canvas canvas, float xContainer, float yContainer, float widthContainer, float heightContainer) {

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            canvas.drawRect(0, 0, widthContainer, heightContainer, paint);

            Bitmap bitmap = getBitmap(object);
            if (bitmap == null) {
                return;
            }

            float ratio = 0;
            // Example: container 100 x 50, bitmap 200 x 200: cover gives max(0.5, 0.25) = 0.5, a
            // 100 x 100 image cropped to 50 tall; fit gives 0.25, a 50 x 50 image centered.
            if (fitCanvasInBitmap(object)) {
                ratio = Math.max(widthContainer / bitmap.getWidth(), heightContainer / bitmap.getHeight());
            } else {
                ratio = Math.min(widthContainer / bitmap.getWidth(), heightContainer / bitmap.getHeight());
            }
            canvas.save();

            canvas.clipRect(xContainer, yContainer, xContainer + widthContainer, yContainer + heightContainer);
            canvas.scale(ratio, ratio);
            // The offset is divided by ratio because it is applied after scaling; it centers the
            // scaled bitmap in the container.
            canvas.translate((xContainer + (widthContainer - bitmap.getWidth() * ratio) / 2f) / ratio, (yContainer + (heightContainer - bitmap.getHeight() * ratio) / 2f) / ratio);

            canvas.drawBitmap(bitmap, 0, 0, paint);

            canvas.restore();
        }


    }

    /**
     * Lays out a card: white background, the representation in the middle, an optional name at the
     * top, an optional strength gauge on the left and pro or gold badges at the top right.
     * Subclasses supply getName and paintRepresentation.
     */
    public abstract static class NamedObjectPainter extends CachedObjectPainter {

        public float itemWidth;
        public float itemHeight;

        public Bitmap proBitmap;
        public Bitmap goldBitmap;

        /**
         * The configured size doubles as the layout size that paint scales from.
         */
        public NamedObjectPainter(float width, float height, View view) {
            super(view, width, height);
            this.itemWidth = width;
            this.itemHeight = height;

            proBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.access_pro);
            goldBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.access_gold_small);
        }

        public abstract String getName(Object object);

        /**
         * Do the actual action specific of the object render
         *
         * @param object
         * @param canvas
         * @param xContainer
         * @param yContainer
         * @param widthContainer
         * @param heightContainer
         */
        public abstract void paintRepresentation(Object object, Canvas canvas, float xContainer, float yContainer, float widthContainer, float heightContainer);

        /**
         * @param object
         * @return null means no strength gauge. a number between 0 and 1.
         */
        public Float getStrength(Object object) {
            return null;
        }

        public boolean requiresPro(Object object) {
            return false;
        }

        public boolean requiresGold(Object object) {
            return false;
        }

        @Override
        public void paint(Object object, Canvas canvas, float width, float height, boolean fast) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            canvas.save();

            // Background, name and representation are laid out in itemWidth x itemHeight units and
            // scaled to the requested size, such as 1.5x for cached bitmaps.
            canvas.scale(width / itemWidth, height / itemHeight);

            canvas.drawRect(0, 0, itemWidth, itemHeight, paint);

            String name = getName(object);
            // Margins in pixels: a 5 dp side strip for the gauge, and a top margin of 15 dp when a
            // name is shown, otherwise 5 dp.
            float widthGaugeOfStrength = AndroidUtils.dpToPixels(view.getContext(), 5f);
            float representationTopMargin = name == null ? AndroidUtils.dpToPixels(view.getContext(), 5f) : AndroidUtils.dpToPixels(view.getContext(), 15f);
            float representationBottomMargin = AndroidUtils.dpToPixels(view.getContext(), 5f);

            // The fast variant leaves out the representation, so an uncached card first appears
            // with only its background and name.
            if (!fast) {
                // Paint representation
                canvas.save();

                canvas.clipRect(widthGaugeOfStrength, representationTopMargin, itemWidth - widthGaugeOfStrength, itemHeight - representationBottomMargin);
                paintRepresentation(object, canvas, widthGaugeOfStrength, representationTopMargin, itemWidth - widthGaugeOfStrength * 2, itemHeight - representationTopMargin - representationBottomMargin);

                canvas.restore();
            }

            if (name != null) {

                // Add the name
                paint.setColor(Color.BLACK);
                paint.setTextSize(AndroidUtils.dpToPixels(view.getContext(), 10f));
                canvas.drawText(getName(object), widthGaugeOfStrength, AndroidUtils.dpToPixels(view.getContext(), 12f), paint);
            }

            // The gauge and badges below are drawn in the unscaled width and height.
            canvas.restore();

            // Paint gauge if required
            Float strength = getStrength(object);
            if (strength != null) {

                paint.setColor(Color.argb(160, 255, 255, 255));
                // Gauge width is a quarter of the height; rounded corners need API level 21, older
                // releases get a plain rectangle.
                float gaugeWidth = height / 4f;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    canvas.drawRoundRect(widthGaugeOfStrength, representationTopMargin, widthGaugeOfStrength + gaugeWidth, height - representationBottomMargin, gaugeWidth / 3f, gaugeWidth / 3f, paint);
                } else {
                    canvas.drawRect(widthGaugeOfStrength, representationTopMargin, widthGaugeOfStrength + gaugeWidth, height - representationBottomMargin, paint);
                }

                paint.setColor(Color.argb(196, 0, 0, 0));
                canvas.drawRect(widthGaugeOfStrength + gaugeWidth / 4, representationTopMargin + gaugeWidth / 4, widthGaugeOfStrength + gaugeWidth * 3 / 4, (height - representationBottomMargin) - gaugeWidth / 4, paint);

                paint.setColor(Color.rgb(200, 0, 0));
                // The red fill grows upward from the bottom in proportion to strength, 0 to 1.
                // Example: height 200, margins 30 top and 10 bottom, gauge 50: inner height 200 -
                // 25 - 40 = 135, so strength 0.5 fills from 122.5 to 177.5.
                float innerGaugeHeight = height - gaugeWidth / 2 - representationTopMargin - representationBottomMargin;
                canvas.drawRect(widthGaugeOfStrength + gaugeWidth / 4, (height - representationBottomMargin) - innerGaugeHeight * strength, widthGaugeOfStrength + gaugeWidth * 3 / 4, (height - representationBottomMargin) - gaugeWidth / 4, paint);
            }

            if (requiresPro(object)) {
                float ratioForCrown = 0.7f;
                // The badge is scaled to fit within 70% of the width and height, keeping its
                // aspect, and pinned to the top-right corner.
                float ratio = Math.min(width * ratioForCrown / proBitmap.getWidth(), height * ratioForCrown / proBitmap.getHeight());
                canvas.drawBitmap(proBitmap, new Rect(0, 0, proBitmap.getWidth(), proBitmap.getHeight()), new RectF(width - proBitmap.getWidth() * ratio, 0, width, proBitmap.getHeight() * ratio), paint);
            }

            if (requiresGold(object)) {
                float ratioForCrown = 0.7f;
                float ratio = Math.min(width * ratioForCrown / goldBitmap.getWidth(), height * ratioForCrown / goldBitmap.getHeight());
                canvas.drawBitmap(goldBitmap, new Rect(0, 0, goldBitmap.getWidth(), goldBitmap.getHeight()), new RectF(width - goldBitmap.getWidth() * ratio, 0, width, goldBitmap.getHeight() * ratio), paint);
            }

        }

    }

    /**
     * Draws a BitmapSetModel row on white, each bitmap at the top edge, outlining the selected
     * index in red.
     */
    public static class BitmapSetPainter implements Painter {

        Paint paint = new Paint();
        DecimalFormat format = new DecimalFormat("#");

        @Override
        public void draw(Canvas canvas, float currentTranslationX, Object selection, Model model) {

            BitmapSetModel bitmapSetModel = (BitmapSetModel) model;

            int height = canvas.getClipBounds().height();

            {

                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);


                canvas.drawRect(0, 0, canvas.getWidth(), height, paint);

                paint.setColor(Color.RED);
                paint.setStrokeWidth(10);
                paint.setStyle(Paint.Style.STROKE);


                float startX = canvas.getWidth() / 2;
                int i = 0;
                int xRunner = 0;
                for (Bitmap bitmap : bitmapSetModel.bitmaps) {
                    canvas.drawBitmap(bitmap, xRunner + startX + currentTranslationX, 0, paint);

                    // selection is an Integer index, compared with the loop counter through
                    // Equality.
                    if (Equality.equal(i, selection)) {
                        canvas.drawRect(xRunner + startX + currentTranslationX, 0, xRunner + startX + currentTranslationX + bitmap.getWidth(), bitmap.getHeight(), paint);
                    }

                    xRunner += bitmap.getWidth();

                    i++;
                }

                paint.setStrokeWidth(2);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(0, 0, canvas.getWidth(), height, paint);
            }
        }

    }

    /**
     * Draws a BitmapSetModel row on black, vertically centered, with the selected bitmap drawn
     * last, enlarged and over a shadow.
     */
    public static class BitmapSetPainter2 implements Painter {

        Paint paint = new Paint();
        DecimalFormat format = new DecimalFormat("#");

        RectF dest = new RectF();
        Rect src = new Rect();

        Bitmap shadowBitmap;

        public BitmapSetPainter2(Context context) {
            shadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.drop_shadow);
        }

        @Override
        public void draw(Canvas canvas, float currentTranslationX, Object selection, Model model) {

            BitmapSetModel bitmapSetModel = (BitmapSetModel) model;

            int height = canvas.getClipBounds().height();

            {

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);


                canvas.drawRect(0, 0, canvas.getWidth(), height, paint);

                paint.setFilterBitmap(true);

                paint.setColor(Color.RED);
                paint.setStrokeWidth(10);
                paint.setStyle(Paint.Style.STROKE);

                float startX = canvas.getWidth() / 2;
                int i = 0;
                int xRunner = 0;
                for (Bitmap bitmap : bitmapSetModel.bitmaps) {

                    // The first pass skips the selection so the second pass can draw it on top of
                    // its neighbours.
                    if (!Equality.equal(i, selection)) {
                        canvas.drawBitmap(bitmap, xRunner + startX + currentTranslationX, height / 2 - bitmap.getHeight() / 2, paint);
                    }
                    xRunner += bitmap.getWidth();

                    i++;
                }

                i = 0;
                xRunner = 0;
                for (Bitmap bitmap : bitmapSetModel.bitmaps) {

                    if (Equality.equal(i, selection)) {


                        // 0 when the selected bitmap is centered, 1 when its center is half a
                        // bitmap width away.
                        float distToCenter = Math.abs(currentTranslationX + model.getPositionOfValue(selection)) / (bitmap.getWidth() / 2);

                        // Example: width 100 and an offset of 25 give distToCenter 0.5, so the
                        // bitmap is scaled by 1.1 and the shadow's width by a further 1.375.
                        float s = 1f + 0.2f * (1 - distToCenter);
                        float sShadow = 1f + 0.75f * (1 - distToCenter);

                        paint.setAlpha(128);
                        dest.top = height / 2 - bitmap.getHeight() * s / 2;
                        dest.bottom = height / 2 + bitmap.getHeight() * s / 2;
                        // The shadow is centered on the bitmap's slot, as tall as the enlarged
                        // bitmap and wider by sShadow.
                        dest.left = xRunner + startX + currentTranslationX + bitmap.getWidth() * (0.5f - 0.5f * s * sShadow);
                        dest.right = xRunner + startX + currentTranslationX + bitmap.getWidth() * (0.5f + 0.5f * s * sShadow);
                        src.top = 0;
                        src.bottom = shadowBitmap.getHeight();
                        src.left = 0;
                        src.right = shadowBitmap.getWidth();
                        canvas.drawBitmap(shadowBitmap, src, dest, paint);

                        paint.setAlpha(255);
                        dest.top = height / 2 - bitmap.getHeight() * s / 2;
                        dest.bottom = height / 2 + bitmap.getHeight() * s / 2;
                        dest.left = xRunner + startX + currentTranslationX + bitmap.getWidth() * (0.5f - 0.5f * s);
                        dest.right = xRunner + startX + currentTranslationX + bitmap.getWidth() * (0.5f + 0.5f * s);
                        src.top = 0;
                        src.bottom = bitmap.getHeight();
                        src.left = 0;
                        src.right = bitmap.getWidth();
                        canvas.drawBitmap(bitmap, src, dest, paint);
                    }
                    xRunner += bitmap.getWidth();

                    i++;
                }
            }
        }

    }

    /**
     * Draws an ObjectSetModel row: every visible unselected object through the model's object
     * painter and decoration painters, then the selected one enlarged with an optional shadow.
     */
    public static class ObjectSetPainter implements Painter {

        RectF dest = new RectF();
        Rect src = new Rect();

        Paint paint = new Paint();
        /**
         * When false the selection is drawn at normal size and without a shadow.
         */
        boolean upscaleSelection = true;
        boolean drawShadow = true;

        Bitmap shadowBitmap;
        int backgroundColor = Color.BLACK;
        int shadowAlpha = 128;
        float maxShadowSize = 0.75f;

        DecimalFormat format = new DecimalFormat("#");

        public ObjectSetPainter(Context context) {
            this(context, true);
        }

        public ObjectSetPainter(Context context, boolean upscaleSelection) {
            shadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.drop_shadow_xy);
            this.upscaleSelection = upscaleSelection;
        }

        @Override
        public void draw(Canvas canvas, float currentTranslationX, Object selection, Model model) {

            ObjectSetModel objectSetModel = (ObjectSetModel) model;

            int height = canvas.getClipBounds().height();
            {
                paint.setColor(backgroundColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, canvas.getWidth(), height, paint);

                // Hook for an empty model; the default draws nothing.
                if (objectSetModel.objects == null || objectSetModel.objects.length == 0) {
                    drawEmptySet(canvas);
                }

                paint.setFilterBitmap(true);
                paint.setColor(Color.RED);
                paint.setStrokeWidth(10);
                paint.setStyle(Paint.Style.STROKE);

                float startX = canvas.getWidth() / 2;

                int xRunner = 0;
                for (Object object : objectSetModel.objects) {
                    float left = xRunner + startX + currentTranslationX;
                    float right = left + objectSetModel.objectWidth;

                    // Skips the selection, drawn later, and objects wholly outside the view.
                    if (Equality.equal(object, selection) || right <= 0 || left >= canvas.getWidth()) {
                        xRunner += objectSetModel.objectWidth;
                        continue;
                    }

                    canvas.save();
                    // Object painters draw at the origin, so the canvas is moved to the object's
                    // slot, vertically centered.
                    canvas.translate(left, height / 2 - objectSetModel.objectHeight / 2);
                    objectSetModel.objectPainter.paint(object, canvas, objectSetModel.objectWidth, objectSetModel.objectHeight);
                    if (objectSetModel.decorationPainters != null && !objectSetModel.decorationPainters.isEmpty()) {
                        for (ObjectPainter painter : objectSetModel.decorationPainters) {
                            painter.paint(object, canvas, objectSetModel.objectWidth, objectSetModel.objectHeight);
                        }
                    }
                    canvas.restore();
                    xRunner += objectSetModel.objectWidth;
                }


                xRunner = 0;
                for (Object object : objectSetModel.objects) {

                    if (Equality.equal(object, selection)) {

                        // 0 when the selection is centered, 1 when half an object width away; it
                        // grows the selection and its shadow as it nears the center.
                        float distToCenter = Math.abs(currentTranslationX + model.getPositionOfValue(selection)) / (objectSetModel.objectWidth / 2);

                        // Example: distance 0 gives scale 1.25, and with the default maxShadowSize
                        // the shadow factor is 1.75.
                        float s = upscaleSelection ? 1f + (0.25f * (1 - distToCenter)) : 1f;
                        float sShadow = 1f + (maxShadowSize * (1 - distToCenter));

                        // The shadow grows by s * sShadow in both directions around the slot
                        // center.
                        if (upscaleSelection && drawShadow) {
                            paint.setAlpha(shadowAlpha);
                            dest.top = height / 2 + (-s * 0.5f * sShadow) * (float) objectSetModel.objectHeight;
                            dest.bottom = height / 2 + (s * 0.5f * sShadow) * (float) objectSetModel.objectHeight;
                            dest.left = xRunner + startX + currentTranslationX + objectSetModel.objectWidth * (0.5f + (-s * 0.5f * sShadow));
                            dest.right = xRunner + startX + currentTranslationX + objectSetModel.objectWidth * (0.5f + (s * 0.5f * sShadow));
                            src.top = 0;
                            src.bottom = shadowBitmap.getHeight();
                            src.left = 0;
                            src.right = shadowBitmap.getWidth();
                            canvas.drawBitmap(shadowBitmap, src, dest, paint);
                        }

                        paint.setAlpha(255);

                        dest.top = height / 2 - objectSetModel.objectHeight * s / 2;
                        dest.bottom = height / 2 + objectSetModel.objectHeight * s / 2;
                        dest.left = xRunner + startX + currentTranslationX + objectSetModel.objectWidth * (0.5f + (-s * 0.5f));
                        dest.right = xRunner + startX + currentTranslationX + objectSetModel.objectWidth * (0.5f + (s * 0.5f));

                        canvas.save();
                        canvas.translate(dest.left, dest.top);
                        // Painters receive the enlarged size, so a CachedObjectPainter scales its
                        // bitmap up to it.
                        objectSetModel.objectPainter.paint(object, canvas, objectSetModel.objectWidth * s, objectSetModel.objectHeight * s);

                        if (objectSetModel.decorationPainters != null && !objectSetModel.decorationPainters.isEmpty()) {
                            for (ObjectPainter painter : objectSetModel.decorationPainters) {
                                painter.paint(object, canvas, objectSetModel.objectWidth * s, objectSetModel.objectHeight * s);
                            }
                        }

                        canvas.restore();
                    }
                    xRunner += objectSetModel.objectWidth;
                }
            }
        }

        public void drawEmptySet(Canvas canvas) {
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setShadowAlpha(int shadowAlpha) {
            this.shadowAlpha = shadowAlpha;
        }

        public void setMaxShadowSize(float maxShadowSize) {
            this.maxShadowSize = maxShadowSize;
        }

        public void setDrawShadow(boolean drawShadow) {
            this.drawShadow = drawShadow;
        }
    }

    /**
     * Model of equal-width slots, one per object; object i spans i * objectWidth to (i + 1) *
     * objectWidth and is selected when its slot center is at the view center.
     */
    public static class ObjectSetModel extends AbstractModel {
        public Object[] objects;
        public float objectWidthInDp;
        public float objectHeightInDp;

        public float objectWidth;
        public float objectHeight;


        public float totalSize;
        public ObjectPainter objectPainter;

        public ArrayList<ObjectPainter> decorationPainters;

        public ObjectSetModel(Context context, ObjectPainter objectPainter, float objectWidthInDp, float objectHeightInDp, Object[] objects) {
            this.objects = objects;
            this.objectWidthInDp = objectWidthInDp;
            this.objectHeightInDp = objectHeightInDp;


            // Pixel sizes are computed once here from the dp sizes.
            this.objectWidth = AndroidUtils.dpToPixels(context, objectWidthInDp);
            this.objectHeight = AndroidUtils.dpToPixels(context, objectHeightInDp);
            this.objectPainter = objectPainter;

            totalSize = objects.length * objectWidth;
        }

        @Override
        public float getTotalRange() {
            return totalSize;
        }

        @Override
        public float getPracticalRangeStart() {
            // The practical range runs from the first slot's center to the last's, so the center
            // always rests within the objects. Example: 5 objects of 100 px give 50 to 450.
            return objectWidth / 2;
        }

        @Override
        public float getPracticalRangeEnd() {
            return getTotalRange() - objectWidth / 2f;
        }

        @Override
        public Object getValueAt(float x) {
            // First object whose slot's right edge is at or beyond x; past the last slot it
            // returns null. Example: 100 px slots, x 250 gives the third object.
            int sum = 0;
            for (Object object : objects) {
                sum += objectWidth;
                if (x <= sum) {
                    return object;
                }
            }
            return null;
        }

        /**
         * Compares with equals on each element.
         */
        public boolean contains(Object value) {
            for (Object object : objects) {
                if (object.equals(value)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public float getForceAt(float x, float currentSpeedX) {

            // Same center pull as BitmapSetModel: above 10 pixels per step nothing, otherwise the
            // speed is capped at half the distance to the current slot's center.
            if (Math.abs(currentSpeedX) > 10) {
                return 0;
            }
            int sum = 0;
            for (Object object : objects) {
                sum += objectWidth;

                if (-x <= sum) {
                    float distToTheRight = -x - (sum - objectWidth / 2f);
                    float c = 1f / 2f; // a coeff of 1 is perhaps too much
                    float targetSpeed = -(distToTheRight * c - distToTheRight);

                    if (Math.abs(targetSpeed) < Math.abs(currentSpeedX)) {
                        return (targetSpeed - currentSpeedX);
                    } else {
                        return 0;
                    }
                }
            }
            return 0;
        }

        @Override
        public Object easeTo(float x) {
            // The object under the position becomes the moveTo target, so the strip settles on a
            // slot center.
            return getValueAt(x);
        }

        @Override
        public float getPositionOfValue(Object value) {

            int sum = 0;
            for (Object object : objects) {
                // A ValueForSelector element also matches when its getValue() equals the value, so
                // callers can select by the wrapped value.
                if (object.equals(value) || (object instanceof ValueForSelector && ((ValueForSelector) object).getValue().equals(value))) {
                    return sum + objectWidth / 2f;
                }
                sum += objectWidth;
            }
            // No match returns 0, not NaN.
            return 0;
        }

        @Override
        public float getPositionOfValue(TypedPredicate<Object> predicate) {

            int sum = 0;
            for (Object object : objects) {
                // The first matching object wins.
                if (predicate.eval(object)) {
                    return sum + objectWidth / 2f;
                }
                sum += objectWidth;
            }
            return 0;
        }

        /**
         * Decorations paint after the object painter, in insertion order, at the same size.
         */
        public void addDecorationPainter(ObjectPainter objectPainter) {
            if (decorationPainters == null) {
                decorationPainters = new ArrayList<ObjectPainter>();
            }
            decorationPainters.add(objectPainter);
        }
    }


    /**
     * Circular on-canvas button with an icon; subclasses place it through getCenter and act in
     * onPress, which runs from the VirtualButton listener registered in the constructor.
     */
    protected abstract class RoundButton extends VirtualButton {

        public Paint paint = new Paint();

        /**
         * Diameter and edge margin come from dimension resources of the enclosing view.
         */
        float size = getContext().getResources().getDimension(R.dimen.fluid_selector_inner_button_size);
        float margin = getContext().getResources().getDimension(R.dimen.fluid_selector_inner_button_margin);

        final int unpressedColor = getResources().getColor(R.color.selector_unpressed_color);
        final int pressedColor = getResources().getColor(R.color.selector_pressed_color);

        public int iconId;
        public float iconScaling;
        final Bitmap bmp;


        public RoundButton(int iconId, float iconScaling) {
            this.iconId = iconId;
            this.iconScaling = iconScaling;
            bmp = BitmapFactory.decodeResource(getResources(), iconId);

            addListener(new VirtualButton.Listener() {
                @Override
                public void onPress() {
                    RoundButton.this.onPress();
                }
            });
        }

        public abstract void onPress();

        @Override
        public void draw(Canvas canvas) {
            PointF center = getCenter(canvas.getWidth(), canvas.getHeight());

            paint.setStyle(Paint.Style.FILL);
            // The fill color follows the pressed state.
            paint.setColor(!pressed ? unpressedColor : pressedColor);
            canvas.drawCircle(center.x, center.y, size / 2, paint);

            // The icon is drawn at iconScaling times its natural size, centered.
            float halfScaling = iconScaling / 2;
            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(center.x - bmp.getWidth() * halfScaling, center.y - bmp.getHeight() * halfScaling, center.x + bmp.getWidth() * halfScaling, center.y + bmp.getHeight() * halfScaling), paint);
        }

        public abstract PointF getCenter(float width, float height);

        @Override
        public boolean contains(float width, float height, float x, float y) {

            PointF p = getCenter(width, height);

            float dx = x - p.x;
            float dy = y - p.y;

            // The hit radius is size / sqrt(3), about 0.58 of the diameter, so a touch slightly
            // outside the drawn circle still counts. Example: size 60 draws radius 30 and accepts
            // up to about 34.6.
            return (dx * dx + dy * dy) < size * size / 3;
        }
    }

    public interface ObjectPainter {
        public void paint(Object object, Canvas canvas, float width, float height);
    }

    /**
     * Adds a minus button at the top left and a plus button at the top right that step a numeric
     * ScaleModel selection by step. Tap-to-move is turned off; both buttons report through
     * changeSelection, hence onValueChanged rather than onValueSet.
     */
    public void addPlusMinusFloatButtons(final float step) {

        setMoveToTap(false);

        addVirtualButton(new RoundButton(R.drawable.ic_minus, 0.5f) {

            @Override
            public PointF getCenter(float width, float height) {
                return new PointF(margin + size / 2, margin + size / 2);
            }

            @Override
            public void onPress() {
                if (selection instanceof Number) {
                    if (model instanceof ScaleModel) {
                        float v = ((Number) selection).floatValue();
                        // Snaps to the step grid while stepping. Example: step 0.5 and value 2.3
                        // give 1.8 / 0.5 = 3.6, rounded to 4, so 2.0.
                        v = Math.round((v - step) / step) * step;
                        ScaleModel scaleModel = (ScaleModel) model;
                        Log.d(TAG, "@@@@@ minus button : " + v + " " + scaleModel.getValueAt(scaleModel.getPracticalRangeStart()) + " " + scaleModel.getValueAt(scaleModel.getPracticalRangeEnd()));
                        // Applied only when the result lies within the values at both practical
                        // range ends.
                        if (((Number) scaleModel.getValueAt(scaleModel.getPracticalRangeStart())).floatValue() <= v
                                && v <= ((Number) scaleModel.getValueAt(scaleModel.getPracticalRangeEnd())).floatValue()) {
                            changeSelection(v);
                        }
                    }
                }
            }
        });

        addVirtualButton(new RoundButton(R.drawable.ic_plus, 0.5f) {

            @Override
            public PointF getCenter(float width, float height) {
                return new PointF(width - (margin + size / 2), margin + size / 2);
            }

            @Override
            public void onPress() {
                if (selection instanceof Number) {
                    if (model instanceof ScaleModel) {
                        float v = ((Number) selection).floatValue();
                        // Example: step 0.5 and value 2.3 give 2.8 / 0.5 = 5.6, rounded to 6, so
                        // 3.0.
                        v = Math.round((v + step) / step) * step;
                        ScaleModel scaleModel = (ScaleModel) model;
                        Log.d(TAG, "@@@@@ plus button : " + v + " " + scaleModel.getValueAt(scaleModel.getPracticalRangeStart()) + " " + scaleModel.getValueAt(scaleModel.getPracticalRangeEnd()));
                        if (((Number) scaleModel.getValueAt(scaleModel.getPracticalRangeStart())).floatValue() <= v
                                && v <= ((Number) scaleModel.getValueAt(scaleModel.getPracticalRangeEnd())).floatValue()) {
                            changeSelection(v);
                        }
                    }
                }
            }
        });

    }

    /**
     * When non-null, taps only recenter on this value (see onSingleTapUp) and no tap is reported.
     */
    protected Object resetOnTapValue = null;

    public void setResetOnTap(Object value) {
        resetOnTapValue = value;
    }

    /**
     * When true, tapping an unselected value animates it to the center instead of reporting onTap.
     */
    protected boolean moveToTap = true;

    public void setMoveToTap(boolean b) {
        moveToTap = b;
    }

    /**
     * True while a tap-triggered move runs. It holds off ease() until the move's onFinish clears
     * it, or a new touch cancels the move.
     */
    protected boolean requestedMove = false;
}
