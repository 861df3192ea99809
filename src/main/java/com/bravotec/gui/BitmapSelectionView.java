/*
 * Overlays a bitmap-based selection on an image drawn elsewhere. The selection can show as a
 * tinted translucent layer, an animated marching contour, both or neither, and a small indicator
 * cycles these modes on tap and notifies listeners on long press. Callers supply the target image
 * size, the view matrix, the selection map and the negative flag, and onDraw maps the selection
 * over the target with that matrix. The contour is an edge bitmap built on a worker thread from a
 * ContourState snapshot; it is reused while only the matrix differs and recomputed while the
 * snapshot is not an exact match. A second thread shifts the tiled pattern to animate the contour
 * until visibility, detach or mode changes stop it.
 */
package com.bravotec.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bravotec.paplib.R;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.Log;
import com.bravotec.util.TypedFunction0;

import java.util.HashSet;

public class BitmapSelectionView extends View implements View.OnTouchListener {
    private static final String TAG = BitmapSelectionView.class.toString();

    /**
     * toggleDisplayMode cycles in declaration order, so NONE, CONTOUR, TRANSPARENT, BOTH, then
     * back to NONE.
     */
    public enum DisplayMode {
        NONE,
        CONTOUR,
        TRANSPARENT,
        BOTH
    }

    public static abstract class Listener {
        public abstract void onIndicatorLongPress();
    }

    /**
     * Snapshot of the inputs a contour bitmap was or will be computed from; comparing snapshots
     * decides whether the cached contour can still be drawn or must be rebuilt.
     */
    public static class ContourState {
        protected Bitmap selectionMap;
        protected int targetWidth;
        protected int targetHeight;
        protected Matrix matrix;
        /**
         * Half of this value is subtracted when placing the contour, because contour samples sit
         * on pixel corners rather than pixel centres.
         */
        protected float scale = 1;

        /**
         * An exact match also needs an equal matrix; selection maps are compared by reference, so
         * a new Bitmap with the same pixels counts as different.
         */
        public boolean perfectMatch(ContourState other) {
            return other != null
                   && this.targetWidth == other.targetWidth
                   && this.targetHeight == other.targetHeight
                   && this.matrix.equals(other.matrix)
                   && this.selectionMap == other.selectionMap;
        }

        /**
         * Ignores the matrix, because onDraw re-maps a contour computed under another matrix onto
         * the current one; a size or selection change still disqualifies it.
         */
        private boolean acceptableMatch(ContourState other) {
            return other != null
                   && this.targetWidth == other.targetWidth
                   && this.targetHeight == other.targetHeight
                   && this.selectionMap == other.selectionMap;
        }
    }

    /**
     * Snapshot the shown contourBitmap was computed from; the worker thread sets it together with
     * contourBitmap.
     */
    protected ContourState currentContourState;
    /**
     * Non-null while a worker thread is computing, which keeps at most one computation running at
     * a time.
     */
    protected ContourState computingContourState;

    /**
     * tmpContourBitmap is a working copy recoloured with the pattern each frame; tmpContourSource
     * remembers which contourBitmap it was copied from.
     */
    protected Bitmap contourBitmap, tmpContourBitmap;
    protected Bitmap selectionMap;
    protected int targetWidth, targetHeight;
    protected boolean negative = false;
    protected Matrix matrix = new Matrix();
    protected DisplayMode displayMode = DisplayMode.BOTH;
    protected Bitmap selectionPattern;
    /**
     * Horizontal shift of the pattern in pixels, kept below the pattern width by the animation
     * thread.
     */
    protected int animationOffset = 0;
    protected volatile Thread animationThread = null;
    private Bitmap tmpContourSource;
    /**
     * Both the step added to the offset and the multiplier on the 100 ms sleep; derived from how
     * long the last frame took to draw.
     */
    protected int animationSpeedFactor = 1;

    protected boolean indicatorPressed = false;

    protected Paint paint = new Paint();
    protected Paint paint2 = new Paint();
    protected GestureDetector gestureDetector;
    /**
     * Cached hit area of the indicator, built on the first hit test.
     */
    protected RectF indicatorRect = null;

    protected HashSet<Listener> listeners = new HashSet<Listener>();

    public BitmapSelectionView(Context context) {
        super(context);
        init(context);
    }

    public BitmapSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BitmapSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context ctxt) {
        setOnTouchListener(this);

        // Tiled over the contour in onDraw; its width is the period of the animation offset.
        selectionPattern = BitmapFactory.decodeResource(getResources(), R.drawable.selection_pattern);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Add a hook to stop the animation when not visible anymore
            @Override
            public void onGlobalLayout() {
                // An empty global visible rect means no part of the view is on screen, so the
                // animation would only post useless redraws; onDraw starts it again when the
                // contour is next drawn.
                Rect globalVisibleRect = new Rect();
                getGlobalVisibleRect(globalVisibleRect);
                if (globalVisibleRect.isEmpty()) {
                    stopAnimationThread();
                }
            }
        });

        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Stops the animation once the view leaves its window, so the thread no longer
                // posts invalidations for it.
                stopAnimationThread();
            }
        });

        gestureDetector = new GestureDetector(ctxt, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // We must return true for more events
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (inIndicator(e.getX(), e.getY())) {
                    fireOnIndicatorLongPress();
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (inIndicator(e.getX(), e.getY())) {
                    // A confirmed single tap inside the indicator cycles the display mode; taps
                    // elsewhere are not consumed by this listener.
                    toggleDisplayMode();
                    return true;
                }
                return false;
            }
        });
        // Long press must stay enabled for onLongPress to reach fireOnIndicatorLongPress.
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        if (visibility != View.VISIBLE) {
            stopAnimationThread();
        }
    }

    /**
     * Only stores the size; a new size makes the cached contour unacceptable, so it is hidden
     * until onDraw starts a recomputation.
     */
    public synchronized void setTargetDimensions(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;

        postInvalidate();
    }

    /**
     * Does not invalidate by itself: if the contour is not an exact match a computation starts,
     * and its completion posts the redraw.
     */
    public synchronized void setMatrix(Matrix m) {
        matrix = m;
        if (!isPerfectContourBitmap()) {
            computeContourBitmapIfNeeded(getViewState());
        }
    }

    /**
     * Drops both contour bitmaps so nothing stale is drawn; a null map also stops the animation,
     * and onDraw then draws nothing.
     */
    public synchronized void setSelectionMap(Bitmap selectionMap) {
        if (selectionMap == null) {
            stopAnimationThread();
        }
        contourBitmap = null;
        tmpContourBitmap = null;
        this.selectionMap = selectionMap;

        postInvalidate();
    }

    /**
     * Inverting swaps inside and outside, so the contour is rebuilt on a later draw; setting the
     * same value again keeps the cache.
     */
    public synchronized void setNegative(boolean negative) {
        if (this.negative != negative) {
            this.negative = negative;
            contourBitmap = null;
            tmpContourBitmap = null;

            postInvalidate();
        }
    }

    /**
     * Modes without a contour stop the animation and free the contour bitmaps; onDraw rebuilds
     * them if a contour mode comes back.
     */
    public synchronized void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
        if (mode != DisplayMode.CONTOUR && mode != DisplayMode.BOTH) {
            stopAnimationThread();
            contourBitmap = null;
            tmpContourBitmap = null;
        }

        postInvalidate();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        // Frame start time, used below to measure how long this draw took.
        long currentTime = System.currentTimeMillis();

        // With no target size there is nothing to map the selection onto, so not even the
        // indicator is drawn.
        if (targetWidth != 0 && targetHeight != 0) {
            if (selectionMap == null) {
                // Nothing to draw
                return;
            }

            if (displayMode == DisplayMode.TRANSPARENT
                || displayMode == DisplayMode.BOTH) {
                canvas.save();

                // Clip to the target's on-screen rectangle so the scaled selection map cannot
                // spill past the image edges.
                RectF targetRect = new RectF(0, 0, targetWidth, targetHeight);
                matrix.mapRect(targetRect);
                canvas.clipRect(targetRect);

                // Centre the selection map on the origin, scale it to cover the target, move it to
                // the target centre, then apply the view matrix. Example: a 100x50 map over a
                // 400x300 target gives scale max(4, 6) = 6, so 600x300, whose extra width is
                // clipped.
                Matrix m = new Matrix();
                int smWidth = selectionMap.getWidth();
                int smHeight = selectionMap.getHeight();
                m.postTranslate(-smWidth / 2, -smHeight / 2);
                float scale = Math.max((float) targetWidth / (float) smWidth,
                                       (float) targetHeight / (float) smHeight);
                m.postScale(scale, scale);
                m.postTranslate(targetWidth / 2, targetHeight / 2);
                m.postConcat(matrix);
                ColorMatrix cm = new ColorMatrix();
                // Both matrices set red to 255, green and blue to 0, and compute alpha from a
                // weighted sum of the source red, green and blue; the negative one raises alpha
                // with brightness, the other starts from a fixed offset and lowers it, so the
                // tinted side flips with the flag.
                if (negative) {
                    cm.set(new float[] {0, 0, 0, 0, 255,
                                        0, 0, 0, 0, 0,
                                        0, 0, 0, 0, 0,
                                        0.20915033f, 0.20915033f, 0.20915033f, 0, 0});
                } else {
                    cm.set(new float[] {0, 0, 0, 0, 255,
                                        0,  0,  0,  0,   0,
                                        0,  0,  0,  0,   0,
                                        -0.20915033f, -0.20915033f, -0.20915033f,  0,   160f});
                }

                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
                paint.setColorFilter(colorFilter);
                paint.setFilterBitmap(true);
                canvas.drawBitmap(selectionMap, m, paint);
                // Reset because the same paint is reused for the contour below.
                paint.setColorFilter(null);

                canvas.restore();
            }

            if (displayMode == DisplayMode.CONTOUR
                || displayMode == DisplayMode.BOTH) {

                // The cached contour is drawn even when computed under another matrix; only a size
                // or selection change hides it.
                if (isAcceptableContourBitmap()) {
                    Matrix m = new Matrix();
                    RectF targetRect = new RectF(0, 0, targetWidth, targetHeight);
                    matrix.mapRect(targetRect);
                    targetRect.intersect(new RectF(0, 0, getWidth(), getHeight()));

                    RectF roundedTargetRect = new RectF(Math.round(targetRect.left),
                                                        Math.round(targetRect.top),
                                                        Math.round(targetRect.right),
                                                        Math.round(targetRect.bottom));

                    // m moves the contour to the rounded on-screen target rectangle, then applies
                    // the inverse of the matrix it was computed with and then the current matrix;
                    // when both matrices are equal those two cancel and it lands exactly on the
                    // rectangle. The half-scale shift puts corner samples on pixel borders.
                    m.postTranslate(roundedTargetRect.left - currentContourState.scale * 0.5f,
                                    roundedTargetRect.top - currentContourState.scale * 0.5f);

                    Matrix m2 = new Matrix();
                    currentContourState.matrix.invert(m2);
                    m.postConcat(m2);

                    m.postConcat(matrix);

                    // The contour is copied into tmpContourBitmap because SRC_IN below overwrites
                    // its pixels with the pattern; the copy is refreshed only when sizes differ or
                    // the contour bitmap has changed.
                    if (tmpContourBitmap == null
                        || tmpContourBitmap.getWidth() != contourBitmap.getWidth()
                        || tmpContourBitmap.getHeight() != contourBitmap.getHeight()) {
                        tmpContourBitmap = Bitmap.createBitmap(contourBitmap);
                    } else if (tmpContourSource != contourBitmap) {
                        tmpContourBitmap.eraseColor(0);
                        Canvas canvas2 = new Canvas(tmpContourBitmap);
                        canvas2.drawBitmap(contourBitmap, 0, 0, null);
                    }
                    // Remember the source so later frames copy again only when a new contour
                    // arrives.
                    tmpContourSource = contourBitmap;

                    // SRC_IN keeps the destination's coverage: the repeated pattern appears only
                    // on opaque contour pixels, and transparent pixels stay clear.
                    BitmapShader shader = new BitmapShader(selectionPattern, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setShader(shader);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                    Canvas canvas2 = new Canvas(tmpContourBitmap);
                    // The canvas is shifted by the offset while the rectangle starts at minus the
                    // offset, so the rectangle still covers the whole bitmap but the shader tiles
                    // move right by animationOffset pixels.
                    canvas2.translate(animationOffset, 0);
                    canvas2.drawRect(-animationOffset, 0, canvas2.getWidth(), canvas2.getHeight(), paint);

                    paint.setXfermode(null);
                    paint.setShader(null);

                    paint.setFilterBitmap(true);
                    paint.setColorFilter(null);
                    canvas.drawBitmap(tmpContourBitmap, m, paint);

                    // Starts a thread only if none is running.
                    startAnimationThreadIfNeeded();

                    // Slower draws give a larger factor, so the thread steps further and sleeps
                    // longer. Example: a 47 ms draw gives 47 / 15 = 3, a 3-pixel step and a 300 ms
                    // sleep; anything under 30 ms gives 1.
                    animationSpeedFactor = Math.max(1, (int) (System.currentTimeMillis() - currentTime) / 15);
                }

                // Also reached when nothing is cached, so the first contour is requested here;
                // while a computation runs the call returns at once.
                if (!isPerfectContourBitmap()) {
                    computeContourBitmapIfNeeded(getViewState());
                }
            }

            // Drawn last so it sits above both selection layers.
            drawIndicator(canvas);
        }
    }

    /**
     * Draws a half-transparent white rounded rectangle at the margin offsets with the current
     * mode's icon over it; inIndicator uses the same offsets and rectangle size as its hit area.
     */
    protected void drawIndicator(Canvas canvas) {
        if (selectionMap == null) {
            // Nothing to draw
            return;
        }

        canvas.save();
        Resources resources = getResources();
        canvas.translate(resources.getDimension(R.dimen.regular_horizontal_margin),
                         resources.getDimension(R.dimen.selection_indicator_top_margin));
        Drawable r = getResources().getDrawable(R.drawable.rounded_rectangle_white);
        int width = r.getIntrinsicWidth();
        int height = r.getIntrinsicHeight();
        r.setBounds(0, 0, width, height);
        r.setAlpha(128);
        r.draw(canvas);

        Drawable d = null;
        switch (displayMode) {
            case NONE:
                d = resources.getDrawable(R.drawable.ic_select_invisible);
                break;
            case CONTOUR:
                d = resources.getDrawable(R.drawable.ic_select);
                break;
            case TRANSPARENT:
                d = resources.getDrawable(R.drawable.ic_select_red);
                break;
            case BOTH:
                d = resources.getDrawable(R.drawable.ic_select_dual);
                break;
        }
        if (d != null) {
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            d.draw(canvas);
        }

        canvas.restore();
    }

    /**
     * The thread runs until the field no longer refers to it; it reads the field on every loop
     * to know when to exit.
     */
    protected synchronized void startAnimationThreadIfNeeded() {
        // A running thread makes this a no-op, so repeated calls from onDraw start at most one
        // thread.
        if (animationThread != null) {
            return;
        }

        animationThread = new Thread() {
            @Override
            public void run() {
                while (animationThread == this) {
                    // The pattern repeats, so a shift of a full pattern width looks the same as no
                    // shift; wrapping keeps the offset small.
                    animationOffset = (animationOffset + animationSpeedFactor) % selectionPattern.getWidth();
                    Log.d(TAG, "***** offset = " + animationOffset);
                    postInvalidate();

                    try {
                        // The field is only rechecked after waking, so a stop takes effect after
                        // at most one sleep.
                        Thread.sleep(100 * animationSpeedFactor);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        animationThread.start();
    }

    /**
     * Clearing the field is enough: the running loop sees it no longer refers to that thread and
     * exits.
     */
    public synchronized void stopAnimationThread() {
        Log.d(TAG, "***** stopAnimationThread");

        animationThread = null;
    }

    private synchronized void computeContourBitmapIfNeeded(final ContourState contourState) {
        // Later requests are dropped while one runs; when it finishes, the redraw it posts
        // rechecks the match and starts another computation if the view changed meanwhile.
        if (computingContourState != null) {
            // We are already computing one, it'll be good enough
            return;
        }
        computingContourState = contourState;

        Thread computeThread = new Thread() {
            @Override
            public void run() {
                // The context must be a PapActivity, otherwise this cast fails on the worker
                // thread.
                final PapActivity activity = (PapActivity) BitmapSelectionView.this.getContext();
                // The work goes through the activity's memory manager with the value 2 and a
                // fallback that posts the unrecoverable out-of-memory alert.
                activity.getMemoryManager().attempt(new TypedFunction0<Object>() {
                    @Override
                    public Object eval() {
                        computeContourBitmap(contourState);
                        return null;
                    }
                },
                                                    2,
                                                    new Runnable() {
                    @Override
                    public void run() {
                        activity.postAlert(activity.getString(R.string.error_out_of_memory_unrecoverable));
                    }
                });

                // Cleared under the view lock so the next computeContourBitmapIfNeeded call sees
                // it; the redraw then shows the new contour or requests another one.
                synchronized (BitmapSelectionView.this) {
                    computingContourState = null;
                }
                postInvalidate();
            }
        };
        computeThread.start();
    }

    /**
     * Renders the selection map into a bitmap the size of the visible target rectangle, splits its
     * pixels into inside and outside, and marks each pixel corner where the two meet. Runs on the
     * worker thread and publishes its result through currentContourState and contourBitmap.
     */
    private void computeContourBitmap(ContourState contourState) {
        if (contourState.selectionMap == null) {
            // No selection map, nothing to do
            return;
        }

        // Clipped to the view, so only the on-screen part is rendered and the bitmap never exceeds
        // the view size.
        RectF targetRect = new RectF(0, 0, contourState.targetWidth, contourState.targetHeight);
        contourState.matrix.mapRect(targetRect);
        targetRect.intersect(new RectF(0, 0, getWidth(), getHeight()));

        RectF roundedTargetRect = new RectF(Math.round(targetRect.left),
                                            Math.round(targetRect.top),
                                            Math.round(targetRect.right),
                                            Math.round(targetRect.bottom));

        // Same cover-and-centre mapping as the overlay in onDraw, built from the snapshot's
        // values.
        Matrix m = new Matrix();
        int smWidth = contourState.selectionMap.getWidth();
        int smHeight = contourState.selectionMap.getHeight();
        m.postTranslate(-smWidth / 2, -smHeight / 2);
        float scale = Math.max((float) contourState.targetWidth / (float) smWidth,
                               (float) contourState.targetHeight / (float) smHeight);
        m.postScale(scale, scale);
        m.postTranslate(contourState.targetWidth / 2, contourState.targetHeight / 2);
        m.postConcat(contourState.matrix);

        Matrix m2 = new Matrix();
        m.invert(m2);

        RectF newRect = new RectF(roundedTargetRect);
        m2.mapRect(newRect);

        int width = (int) roundedTargetRect.width();
        int height = (int) roundedTargetRect.height();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Shifting by the rectangle origin makes the rendered bitmap's top-left pixel the
        // rectangle's top-left corner.
        m.postTranslate(-roundedTargetRect.left, -roundedTargetRect.top);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(contourState.selectionMap, m, paint);

        // One larger in each direction because it holds pixel corners: a w by h image has (w+1) by
        // (h+1) corners.
        Bitmap contourBitmap = Bitmap.createBitmap(width + 1, height + 1, Bitmap.Config.ARGB_8888);

        int[] tab = new int[width * height];
        bitmap.getPixels(tab, 0, width, 0, 0, width, height);

        boolean beforeAbove = false, beforeBelow = false;
        boolean above = false, below = false;
        int[] contourTab = new int[(width + 1) * (height + 1)];

        // For corner (x, y), above and below are the pixels to its right in rows y-1 and y, and
        // beforeAbove and beforeBelow the pixels to its left, carried over from the previous
        // column; anything past the image counts as outside.
        for (int y=0; y<(height + 1); y++) {
            // Each row starts with nothing on the left, so a selection touching the left edge
            // still gets a contour there.
            beforeAbove = false;
            beforeBelow = false;

            for (int x=0; x<(width + 1); x++) {
                int value = 0;

                // The last column of corners has no pixel to its right.
                if (x == width) {
                    above = false;
                    below = false;
                } else {
                    if (y == 0) {
                        above = false;
                    } else {
                        // A pixel is inside when its red, green and blue sum to at least 384, an
                        // average of 128, and negative flips the result. Example: (200, 150, 40)
                        // sums to 390, so it is inside unless negative is set.
                        above = ((Color.red(tab[(y - 1) * width + x]) +
                                  Color.green(tab[(y - 1) * width + x]) +
                                  Color.blue(tab[(y - 1) * width + x])) >= 3 * 128) ^ negative;
                    }

                    if (y == height) {
                        below = false;
                    } else {
                        below = ((Color.red(tab[y * width + x]) +
                                  Color.green(tab[y * width + x]) +
                                  Color.blue(tab[y * width + x])) >= 3 * 128) ^ negative;
                    }
                }

                // A pixel is on the contour unless its four neighbours are all inside or all outside
                if ((beforeAbove && beforeBelow && above && below)
                    || (!beforeAbove && !beforeBelow && !above && !below)) {
                    value = 0;
                } else {
                    // Contour corners are opaque white so the SRC_IN step in onDraw can replace
                    // them with the pattern.
                    value = 0xffffffff;
                }

                contourTab[y * (width + 1) + x] = value;

                beforeBelow = below;
                beforeAbove = above;
            }

        }
        contourBitmap.setPixels(contourTab, 0, width + 1, 0, 0, width + 1, height + 1);

        // The snapshot is stored with the bitmap so later matches compare against the inputs this
        // bitmap was built from.
        this.currentContourState = contourState;
        this.contourBitmap = contourBitmap;
    }

    /**
     * The null check on contourBitmap comes first because currentContourState is null before the
     * first computation finishes.
     */
    private boolean isPerfectContourBitmap() {
        return contourBitmap != null
               && currentContourState.perfectMatch(getViewState());
    }

    private boolean isAcceptableContourBitmap() {
        return contourBitmap != null
               && currentContourState.acceptableMatch(getViewState());
    }

    /**
     * The matrix is copied so the snapshot does not change when the matrix object it came from is
     * modified later.
     */
    public ContourState getViewState() {
        ContourState s = new ContourState();
        s.selectionMap = selectionMap;
        s.targetWidth = targetWidth;
        s.targetHeight = targetHeight;
        s.matrix = new Matrix(matrix);
        return s;
    }

    /**
     * The gesture detector sees every event first; a press that starts on the indicator is then
     * consumed until the finger lifts, so the view's own touch handling does not see it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            gestureDetector.onTouchEvent(event);
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if (inIndicator(event.getX(), event.getY())) {
                        indicatorPressed = true;
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    if (indicatorPressed) {
                        indicatorPressed = false;
                        return true;
                    }
                    break;
                }
            }
        } catch(OutOfMemoryError e) {
            // We just won't handle the touch event if we somehow ran out of memory
        }

        return false;
    }

    protected boolean inIndicator(float x, float y) {
        if (indicatorRect == null) {
            // Built from the same margins and background drawable as drawIndicator, and reused
            // after the first call.
            float indicatorX = getResources().getDimension(R.dimen.regular_horizontal_margin);
            float indicatorY = getResources().getDimension(R.dimen.selection_indicator_top_margin);
            float indicatorWidth = getResources().getDrawable(R.drawable.rounded_rectangle_white).getIntrinsicWidth();
            float indicatorHeight = getResources().getDrawable(R.drawable.rounded_rectangle_white).getIntrinsicHeight();
            indicatorRect = new RectF(indicatorX, indicatorY, indicatorX + indicatorWidth, indicatorY + indicatorHeight);
        }
        return indicatorRect.contains(x, y);
    }

    protected void toggleDisplayMode() {
        // Wraps around, so BOTH, the last constant, goes back to NONE.
        DisplayMode[] modes = DisplayMode.values();
        displayMode = modes[(displayMode.ordinal() + 1) % modes.length];
        postInvalidate();
    }

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry and it is called
     * once.
     */
    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    protected void fireOnIndicatorLongPress() {
        // The set gives no iteration order, so listeners cannot rely on the order they are called
        // in.
        for (Listener l : listeners) {
            l.onIndicatorLongPress();
        }
    }
}
