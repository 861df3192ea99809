/*
 * An overlay that draws shapes kept in model coordinates through a view matrix and lets the user
 * select, move, resize and rotate them by touch. Screen points are mapped back through the
 * inverted matrix before hit tests, so shapes and matrix must share one coordinate space. A
 * touch-down uses findShape to choose a shape and an Interactor, later moves apply that
 * interaction to the current selection, and a two-finger pinch scales it. Single taps from the
 * gesture detector, or a deferred mouseUp call, change the selection, and each change is reported
 * to the listeners.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.bravotec.paplib.R;
import com.bravotec.util.Log;
import com.bravotec.util.MathUtils;
import com.bravotec.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

public class ObjectLayerView extends View {

    /**
     * This is the pixel width of the scale handle bitmap, read in init. Its half,
     * handleButtonRadius, places and hit-tests both handles.
     */
    protected int handleButtonSize;
    protected int handleButtonRadius;

    /**
     * Coordinates are in model space: contains, getInteraction, translate and scale receive values
     * already mapped through the inverted view matrix, while draw and getCenterOnScreen apply the
     * matrix themselves.
     */
    public abstract static class Shape {
        public abstract void draw(Canvas canvas, Matrix matrix);
        public abstract boolean contains(float x, float y);
        public abstract void translate(float dx, float dy);
        public abstract void scale(float fact);
        /**
         * By default a shape offers SELECTION inside its bounds and NONE elsewhere.
         */
        public Interactor getInteraction(float x, float y) {
            return contains(x, y) ? Interactor.SELECTION : Interactor.NONE;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public abstract PointF getCenterOnScreen(Matrix matrix);
        public void setRotation(float angle) { }

        protected boolean selected = false;
    }


    /**
     * This is an inner class because it reads the outer view's thickness, matrix, handle radius
     * and handle bitmaps. contains expects x1 <= x2 and y1 <= y2.
     */
    public class Box extends Shape {
        public float x1 = 0, x2 = 0;
        public float y1 = 0, y2 = 0;
        /**
         * These bound the cumulative scale factor relative to the size at construction, not the
         * absolute size.
         */
        protected float minScale = 1;
        protected float maxScale = 40;
        protected float scale = 1;
        /**
         * Stored in radians and applied only when drawing, so hit tests use the unrotated
         * rectangle.
         */
        protected float angle = 0;
        protected Paint paint = new Paint();
        /**
         * Dash phase that grows by one on every draw, which makes the dashes move.
         */
        public float selectionOffset;
        protected boolean scaleHandle = false;
        protected boolean rotateHandle = false;

        public Box(float x1, float y1, float x2, float y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public Box(float x1, float y1, float x2, float y2, float minScale, float maxScale) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.minScale = minScale;
            this.maxScale = maxScale;
        }


        public Box(float x1, float y1, float x2, float y2, float minScale, float maxScale, boolean scaleHandle, boolean rotateHandle)
        {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.minScale = minScale;
            this.maxScale = maxScale;
            this.scaleHandle = scaleHandle;
            this.rotateHandle = rotateHandle;
        }

        /**
         * Center of the mapped bounding rectangle on screen; touch handling uses it as the pivot
         * for scale and rotate drags.
         */
        @Override
        public PointF getCenterOnScreen(Matrix matrix) {
            RectF dRect = new RectF(x1, y1, x2, y2);
            matrix.mapRect(dRect);
            return new PointF(dRect.centerX(), dRect.centerY());
        }

        /**
         * Only a selected box is drawn, so past the guard the stroke is twice the thickness and
         * the dash length is 20. The border is stroked twice with the same dash length, black at
         * offset n and white at n + phase, so the colors alternate along it.
         */
        @Override
        public void draw(Canvas canvas, Matrix matrix) {

            if(!selected) return;

            RectF dRect = new RectF(x1, y1, x2, y2);
            matrix.mapRect(dRect);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(selected ? 2 * thickness : thickness);
            float phase = selected ? 20 : 8;

            selectionOffset += 1.0f;

            float width = dRect.width(), height = dRect.height();
            RectF rect = new RectF(-width/2, -height/2, width/2, height/2);
            canvas.save();
            canvas.translate(dRect.centerX(), dRect.centerY());
            // Canvas rotation takes degrees, so the stored radians are converted.
            canvas.rotate(angle * 180 / (float) Math.PI);

            paint.setColor(Color.BLACK);
            paint.setPathEffect(new DashPathEffect(new float[]{phase, phase}, selectionOffset + 0.0f));
            canvas.drawRect(rect, paint);

            paint.setColor(Color.WHITE);
            paint.setPathEffect(new DashPathEffect(new float[]{phase, phase}, selectionOffset + phase));
            canvas.drawRect(rect, paint);

            canvas.restore();

            // scale handle bitmap near the bottom-right corner
            if(scaleHandle)
            {
                // The bitmap's top-left sits 0.3 radius inside the corner. The bitmap is two radii
                // wide, so its center lands 0.7 radius beyond the bottom-right corner, the point
                // getInteraction tests.
                canvas.save();

                canvas.translate(dRect.right - handleButtonRadius* 0.3f,
                        dRect.bottom - handleButtonRadius* 0.3f);

                canvas.drawBitmap(scaleBmp.getBitmap(), 0, 0, paint);

                canvas.restore();
            }

            // rotate handle bitmap near the top-right corner
            if(rotateHandle)
            {
                // The horizontal offset is the same as for the scale handle. Vertically, a
                // top-left at top - 1.7r puts the center at top - 0.7r, matching the rotation hit
                // test.
                canvas.save();

                canvas.translate(dRect.right - handleButtonRadius* 0.3f,
                        dRect.top - handleButtonRadius* 1.7f);

                canvas.drawBitmap(rotateBmp.getBitmap(), 0, 0, paint);

                canvas.restore();
            }

            // Asking for another frame from each draw keeps a selected box redrawn continuously,
            // which animates its border.
            postInvalidate();
        }

        @Override
        public boolean contains(float x, float y) {
            Log.d(TAG, "############### contains " + x + "," + y + " in " + x1 + "," + y1 + ", " + x2 + "," + y2);
            return x1 <= x && x <= x2 && y1 <= y && y <= y2;
        }

        /**
         * Handles are tested before the body, scale before rotate, so a handle wins where it
         * overlaps the box.
         */
        @Override
        public Interactor getInteraction(float x, float y) {

            // scaling
            if(scaleHandle) {
                // The handle radius is in screen pixels; mapping it as a vector through the
                // inverted matrix turns it into model units, without translation. The hit circle
                // has 1.2 radii around a point 0.7 radii beyond the (x2, y2) corner.
                float[] fUnitPos = new float[]{handleButtonRadius, handleButtonRadius};
                Matrix inverse = new Matrix();
                matrix.invert(inverse);
                inverse.mapVectors(fUnitPos);
                float UNIT_HANDLE_RADIUS = fUnitPos[0];

                if (MathUtils.distance(x2 + UNIT_HANDLE_RADIUS * 0.7f, y2 + UNIT_HANDLE_RADIUS * 0.7f, x, y) < UNIT_HANDLE_RADIUS * 1.2f) {
                    Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$ SCALING!!!");
                    return Interactor.SCALING;
                }
            }

            // rotation
            if(rotateHandle) {
                float[] fUnitPos = new float[]{handleButtonRadius, handleButtonRadius};
                Matrix inverse = new Matrix();
                matrix.invert(inverse);
                inverse.mapVectors(fUnitPos);
                float UNIT_HANDLE_RADIUS = fUnitPos[0];

                if (MathUtils.distance(x2 + UNIT_HANDLE_RADIUS * 0.7f, y1 - UNIT_HANDLE_RADIUS * 0.7f, x, y) < UNIT_HANDLE_RADIUS * 1.2f) {
                    return Interactor.ROTATION;
                }
            }

            return contains(x,y) ? Interactor.SELECTION : Interactor.NONE;


        }

        @Override
        public void translate(float dx, float dy) {
            x1 += dx;
            y1 += dy;
            x2 += dx;
            y2 += dy;
        }

        /**
         * The factor is applied to the cumulative scale, which is clamped, and only the factor
         * actually allowed resizes the box around its center. Example: scale 1 and bounds 1..40;
         * fact 2 makes a 10-wide box 20 wide with the same center. A following fact 30 clamps to
         * 40, so realFact is 20.
         */
        @Override
        public void scale(float fact) {
            float newScale = Math.max(minScale, Math.min(maxScale, scale * fact));
            float realFact = newScale / scale;
            scale = newScale;

            float cx = (x1 + x2) / 2;
            float cy = (y1 + y2) / 2;
            float halfWidth = (x2 - x1) / 2 * realFact;
            float halfHeight = (y2 - y1) / 2 * realFact;
            x1 = cx - halfWidth;
            y1 = cy - halfHeight;
            x2 = cx + halfWidth;
            y2 = cy + halfHeight;
        }

        public void setRotation(float angle)
        {
            this.angle = angle;
        }
    }

    public static interface Listener {
        void onSelectionChanged(Shape selection);
    }

    /**
     * DRAG follows a one-finger down. ZOOM follows a second finger more than 5 pixels away.
     * ZOOM_INTERRUPED follows any finger lifting and stops both move handlers until the next down.
     */
    protected static final int NONE = 0;
    protected static final int DRAG = 1;
    protected static final int ZOOM = 2;
    protected static final int ZOOM_INTERRUPED = 3;


    protected int mode = NONE;

    protected float lastTouchX = 0;
    protected float lastTouchY = 0;
    protected float lastSpacing = 0;

    /**
     * At ACTION_DOWN, start becomes the hit shape's screen center and mid the touch point. A
     * second finger overwrites mid with the two-finger midpoint.
     */
    protected PointF start = new PointF();
    protected PointF mid = new PointF();

    /**
     * SELECTION moves a shape, SCALING and ROTATION come from the box handles, and NONE means no
     * hit.
     */
    public enum Interactor {
        NONE,
        SELECTION,
        SCALING,
        ROTATION,

    }

    protected boolean initialized = false;
    protected int thickness = 3;

    protected ArrayList<Shape> shapes = new ArrayList<Shape>();
    /**
     * Shape hit by the latest ACTION_DOWN. It is cleared at the start of every touch event, so it
     * is non-null only from such a down until the next event.
     */
    protected Shape preselection = null;
    protected Shape selection = null;
    protected Interactor interaction = null;
    private static final String TAG = ObjectLayerView.class.toString();
    /**
     * Scale already applied during the current scale drag. It is reset to 1 on each down, so a
     * move applies only the change since the previous move.
     */
    protected float currentScale = 1;
    protected float startRotation = 0;
    protected boolean disabled;

    protected Matrix matrix = new Matrix();
    protected Paint paint = new Paint();
    protected Paint paint2 = new Paint();
    protected GestureDetectorCompat gestureDetector;
    protected HashSet<Listener> listeners = new HashSet<Listener>();

    /**
     * When set, a touch on an unselected shape is not consumed, and selecting it is left to a
     * later mouseUp call.
     */
    protected boolean delegateMouseUp = false;
    protected BitmapDrawable scaleBmp;
    protected BitmapDrawable rotateBmp;


    public ObjectLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ObjectLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ObjectLayerView(Context context) {
        super(context);
        init(context);
    }

    /**
     * thickness is 0.025 cm converted to pixels. Single taps run findSelection through the gesture
     * detector, whose return value onTouchEvent ignores.
     */
    public void init(Context context) {

        thickness = (int) AndroidUtils.cmToPixels(context, 0.025f);

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                findSelection(e.getX(), e.getY());
                invalidate();
                return selection != null ? true : false;
            }

        });

        // getDrawable is cast directly, so both resources must be bitmap drawables.
        scaleBmp = (BitmapDrawable) getResources().getDrawable(R.drawable.scale_round);
        rotateBmp = (BitmapDrawable) getResources().getDrawable(R.drawable.rotate_round);
        handleButtonSize = scaleBmp.getBitmap().getWidth();
        handleButtonRadius = handleButtonSize / 2;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * A disabled view draws nothing. Shapes are drawn in list order, so later ones appear on top,
     * matching the reverse order of hit tests.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (disabled) {
            return;
        }

        for (Shape shape : shapes) {
            shape.draw(canvas, matrix);
        }
    }

    /**
     * The gesture detector sees every event first, so a tap may change the selection before the
     * switch runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disabled) {
            return false;
        }

        float x, y;

        gestureDetector.onTouchEvent(event);

        preselection = null;

        Pair<Shape,Interactor> operation;
        Log.d(TAG, "finger at " + event.getX() + " " + event.getY());

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            x = event.getX();
            y = event.getY();

            operation = findShape(x, y);

            // startRotation is read from the current selection, not the hit shape, because moves
            // rotate only the selection. When nothing is hit, interaction keeps its previous
            // value.
            if (operation != null) {
                preselection = operation.left;
                interaction = operation.right;
                start = preselection.getCenterOnScreen(matrix);
                mid = new PointF(x, y);
                currentScale = 1.0f;
                startRotation = selection instanceof Box ? ((Box) selection).angle : 0;
            }
            else {
                preselection = null;
            }

            // save touched position
            lastTouchX = x;
            lastTouchY = y;

            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Fingers 5 pixels apart or closer do not start a pinch, which keeps tiny spacings out
            // of the later division.
            lastSpacing = spacing(event);

            if (lastSpacing > 5f) {
                midPoint(mid, event);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves act only on the current selection, never on preselection.
            if (selection == null) {
                // no selection so do nothing
                break;
            }

            if (mode == DRAG) {
                float dx = event.getX() - lastTouchX;
                float dy = event.getY() - lastTouchY;

                // The finger delta is in screen pixels; mapVectors on the inverted matrix turns it
                // into a model delta without translation.
                if(interaction == Interactor.SELECTION)
                {
                    Matrix tmp = new Matrix();
                    matrix.invert(tmp);
                    float[] dv = new float[]{dx, dy};
                    tmp.mapVectors(dv);
                    selection.translate(dv[0], dv[1]);

                    invalidate();

                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }

                else if (interaction == Interactor.SCALING)
                {
                    // scale selected image
                    float origRadius = MathUtils.distance(start, mid);
                    // The scale is the finger's distance from the shape center now, divided by
                    // that distance at touch-down. Dividing by currentScale passes on only the
                    // change since the last move, because Box.scale multiplies. Example: radius 50
                    // at down, then 100 gives 2 (factor 2), then 150 gives 3 (factor 1.5).
                    float newRadius = MathUtils.distance(start, event.getX(), event.getY());

                    if (newRadius != 0) {
                        float newScale = newRadius / origRadius;
                        selection.scale(newScale / currentScale);
                        currentScale = newScale;
                    }

                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }

                else if(interaction == Interactor.ROTATION)
                {
                    // Angles are taken around the shape center from acos of the x offset over the
                    // distance. Example: center (100,100) and down at (150,100) give 0. A finger
                    // at (100,150) gives acos 0 = π/2, which stays π/2 because the point is below
                    // the center, so the rotation becomes startRotation + π/2.
                    float origRadius = MathUtils.distance(start, mid);
                    float newRadius = MathUtils.distance(start, event.getX(), event.getY());
                    if(origRadius == 0 || newRadius == 0)
                    {
                        // if radius is 0, then we can't calculate the angle so do nothing
                        break;
                    }

                    float origAngle = (float)Math.acos((mid.x - start.x)/origRadius);

                    // acos only covers 0..PI, so mirror the angle for points above the center
                    if(start.y > mid.y)
                    {
                        origAngle = (float)(2*Math.PI - origAngle);
                    }

                    float curAngle = (float)Math.acos((event.getX() - start.x)/newRadius);
                    if(start.y > event.getY())
                    {
                        curAngle = (float)(2*Math.PI - curAngle);
                    }

                    Log.d(TAG, "origAngle=" + origAngle + "(cos:" + (mid.x - start.x)/origRadius + ") curAngle=" + curAngle + " (cos: " + (event.getX() - start.x)/newRadius + ")");

                    // The rotation is set to the angle held at touch-down plus the angle swept
                    // since then, so each new rotate drag continues from the previous rotation.
                    selection.setRotation(startRotation + curAngle - origAngle);

                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }

                else {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }

            } else if (mode == ZOOM) {
                // Each move scales by the spacing ratio since the previous move, then stores the
                // new spacing; 100 to 120 pixels scales by 1.2.
                float newSpacing = spacing(event);
                if (newSpacing > 5f) {
                    float newScale = newSpacing / lastSpacing;
                    selection.scale(newScale);
                    invalidate();

                    lastSpacing = newSpacing;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            Log.d(TAG, "finger up");

            x = event.getX();
            y = event.getY();

            // Every ACTION_DOWN sets mode to DRAG, so this lookup runs only when an up arrives
            // with no down before it in this view.
            if (mode == NONE)
            {
                findSelection(x, y);
            }

            // Setting interaction to SELECTION lets a later drag move the selection until a down
            // picks a handle.
            if (selection == null)
            {
                interaction = Interactor.NONE;
            } else {
                interaction = Interactor.SELECTION;
            }

            mode = NONE;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            mode = ZOOM_INTERRUPED;
            break;
        }

        // The event is consumed whenever something is selected. Otherwise a down on a shape is
        // consumed, unless delegateMouseUp is set, in which case the event is passed on.
        return selection != null ? true : (delegateMouseUp ? false
                                                        : (preselection != null ? true : false));
    }

    /**
     * Distance between pointers 0 and 1; the event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint into the given point instead of allocating one.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void add(Shape shape) {
        shapes.add(shape);
        postInvalidate();
    }

    public void clear() {
        shapes.clear();
        postInvalidate();
    }

    /**
     * Removing the selection also clears it, which notifies listeners with null.
     */
    public void deleteCurrentSelection() {
        if (selection != null) {
            shapes.remove(selection);
            setSelection(null);
            postInvalidate();
        }
    }

    /**
     * The same shape returns without notice. Otherwise the old shape is deselected, the new one
     * selected, and listeners are told even when the new selection is null.
     */
    public void setSelection(Shape newSelection) {
        if (selection == newSelection) {
            return;
        }
        if (selection != null) {
            selection.setSelected(false);
        }
        selection = newSelection;
        if (selection != null) {
            selection.setSelected(true);
        }
        fireSelectionChanged(selection);
        postInvalidate();
    }

    public Shape getSelection() {
        return selection;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        postInvalidate();
    }

    /**
     * The given matrix object itself is kept, so later changes the caller makes to it affect
     * drawing and hit tests.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
        postInvalidate();
    }

    /**
     * Shallow copy: the list can be changed freely, but the shapes are shared.
     */
    public ArrayList<Shape> getShapes() {
        return new ArrayList<Shape>(shapes);
    }

    /**
     * Searches from the last shape, drawn on top, back to the first. Shapes above the hit are
     * deselected on the way, and if no shape contains the point the selection is cleared.
     */
    public void findSelection(float x, float y)
    {
        Log.d(TAG, "findSelection: " + x + ", " + y);

        Matrix tmp = new Matrix();
        matrix.invert(tmp);

        float[] pt = new float[]{x, y};
        tmp.mapPoints(pt);

        for (int i = shapes.size() - 1; i >= 0; --i) {
            Shape shape = shapes.get(i);
            if (shape.contains(pt[0], pt[1])) {

                // found shape
                setSelection(shape);
                Log.d(TAG, "selection: " + shape);
                shape.setSelected(true);

                return;
            }

            // no shape found at this spot so shape will be unselected
            shape.setSelected(false);
        }
        setSelection(null);
    }

    /**
     * The current selection is tested first, so its handles, which lie outside its rectangle,
     * still respond under another shape. After that the topmost shape whose interaction is not
     * NONE wins, and null means nothing was hit.
     */
    public Pair<Shape,Interactor> findShape(float x, float y) {
        Matrix tmp = new Matrix();
        matrix.invert(tmp);

        float[] pt = new float[]{x, y};
        tmp.mapPoints(pt);

        if(selection != null)
        {
            Interactor res = selection.getInteraction(pt[0], pt[1]);
            if(res != null && res != Interactor.NONE)
            {
                return new Pair<Shape,Interactor>(selection, res);
            }
        }

        for (int i = shapes.size() - 1; i >= 0; --i) {
            Shape shape = shapes.get(i);
            Interactor res = shape.getInteraction(pt[0], pt[1]);
            if (res != Interactor.NONE) {
                return new Pair<Shape, Interactor>(shape, res);
            }
        }
        return null;
    }

    public void setDelegateMouseUp(boolean delegateMouseUp) {
        this.delegateMouseUp = delegateMouseUp;
    }

    /**
     * Makes the shape hit by the last down the selection. preselection is cleared at the start of
     * each onTouchEvent, so this works only if called before the next touch event reaches the
     * view.
     */
    public void mouseUp() {
        if (delegateMouseUp && preselection != null) {
            setSelection(preselection);
            preselection = null;
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    protected void fireSelectionChanged(Shape selection) {
        for (Listener listener : listeners) {
            listener.onSelectionChanged(selection);
        }
    }
}
