/*
 * Displays a bitmap in an ImageView that the user can pan, pinch-zoom and flick, and reports
 * touches in both view and bitmap coordinates. The fields currentScale, currentTranslationX and
 * currentTranslationY hold the state that matters. Touch handling, the fit and center methods, and
 * the animations all change these fields, clamp them with keepImageInBounds, and then rebuild the
 * image matrix with setMatrixToCurrentTranslationAndScale, which also notifies listeners.
 * Animations (zoom introduction, dismiss, inertial drag and zoom) run on worker threads that sleep
 * 16 ms per frame and post the matrix update through Activity.runOnUiThread, so the view's context
 * must be an Activity. When delegateTouchMotion is set, drag and pinch moves are handed to
 * listeners instead of moving the image.
 */
package com.bravotec.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bravotec.util.Dimensions;
import com.bravotec.util.Log;
import com.bravotec.util.SizeCappedList;

import java.util.ArrayList;
import java.util.HashSet;

public class PictureView extends ImageView
        implements View.OnTouchListener {
    private static final String TAG = PictureView.class.toString();

    /**
     * Threshold for the x or y delta of a single ACTION_MOVE. init converts it with
     * AndroidUtils.dpToPixels into flickSpeedInPixels, and a delta beyond that value may trigger
     * one of the flick hooks in handleFlick.
     */
    private static final float FLICK_SPEED = 30;

    protected float flickSpeedInPixels;

    /**
     * Subtracted from the view width and height in computeMinMaxScaling when minScale is derived.
     * With a zero border, minScale equals the fit-to-view scale.
     */
    protected float dezoomedBorder;

    private static final float DEZOOMED_BORDER = 0;

    /**
     * The last bitmap given to setImageBitmap. If that bitmap is null, imageWidth and imageHeight
     * keep their previous values.
     */
    protected Bitmap bitmap;

    /**
     * Natural bitmap size in pixels. It is 0 until the first non-null bitmap arrives, and the fit,
     * center and zoom-introduction methods treat 0 as "not ready yet".
     */
    protected int imageWidth;
    protected int imageHeight;

    /**
     * The matrix most recently passed to setImageMatrix. setMatrixToCurrentTranslationAndScale
     * replaces this object on each call instead of changing it in place. savedMatrix is used only
     * to reset matrix at the start of each pinch move.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    // We can be in one of these 3 states
    static final int NONE = 0;
    /**
     * Gesture modes: DRAG is set on ACTION_DOWN, ZOOM when a second pointer lands more than 5 px
     * away, and NONE on any pointer up. The inertia threads stop as soon as mode is DRAG or ZOOM
     * again.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * Midpoint of the first two pointers when the pinch began. It stays fixed for the whole
     * gesture and is also the pivot inertialZoom uses afterward.
     */
    PointF mid = new PointF();
    float oldDist = 1f;
    /**
     * Pointer position at the previous drag event. The difference from the new position becomes
     * currentSpeedX and currentSpeedY.
     */
    float lastTouchX;
    float lastTouchY;
    /**
     * Pointer distance, total and per axis, at the previous pinch move. The ratio of the new
     * distance to these values gives the zoom speeds.
     */
    float lastSpacing;
    float lastSpacingX;
    float lastSpacingY;

    /**
     * The touch point reported to listeners, mapped into bitmap coordinates by
     * getCurrentRelativePositions.
     */
    float currentTouchX;
    float currentTouchY;

    /**
     * Duration of the zoom introduction, in seconds, as given to zoomIntroduce.
     */
    protected float zoomIntroductionDuration;
    /**
     * Fit scale the zoom introduction ramps up to. The fit methods update it even while an
     * introduction is running.
     */
    protected float zoomIntroductionTargetScale;
    /**
     * Time in milliseconds when the zoom introduction began; applyZoomIntroduction measures
     * elapsed time from here.
     */
    protected long zoomIntroductionStartTime;
    /**
     * True from zoomIntroduce until its worker thread sees currentScale reach the target. While
     * true, limitedInteraction blocks touch panning and zooming, and the fit methods only update
     * the target and apply a frame.
     */
    protected boolean zoomIntroducing;

    /**
     * Zoom limits that updateCurrentScale clamps to. computeMinMaxScaling recomputes both on every
     * touch event once the view and bitmap are measured.
     */
    protected float maxScale = 100.f;
    protected float minScale = 1.f;
    /**
     * Sticky zoom levels. Reads and writes happen under synchronized(this) so a step can be added
     * while a zoom is running.
     */
    protected ArrayList<Float> scaleSteps = new ArrayList<Float>();
    /**
     * Product of the zoom speeds applied while the scale is held at a step; 0 means no step is
     * being held. ACTION_DOWN sets it to NaN, so the first updateCurrentScale of a gesture skips
     * steps.
     */
    protected float stepScale = 0.f;

    /**
     * Horizontal stretch for each bitmap pixel: the x scale is currentScale * pixelAspectRatio,
     * while the y scale is currentScale alone.
     */
    protected float pixelAspectRatio = 1.f;

    /**
     * Source of truth for the displayed transform. The translation is the view position of the
     * bitmap's top-left corner, and the scale is in view pixels per bitmap pixel.
     */
    protected float currentScale = 0;
    protected float currentTranslationX = 0;
    protected float currentTranslationY = 0;

    /**
     * Per-event pointer delta in view pixels while dragging. After release it is replaced by the
     * history average, then decayed by inertialDrag.
     */
    protected float currentSpeedX = 0;
    protected float currentSpeedY = 0;

    /**
     * Ratio of new to previous pointer spacing, where 1 means no change. The X and Y values are 0
     * when the previous spacing on that axis was 0.
     */
    protected float currentZoomSpeed = 1.f;
    protected float currentZoomSpeedX = 1.f;
    protected float currentZoomSpeedY = 1.f;

    /**
     * The distance dragged since the current touch began
     */
    protected float touchDragDistance = 0;

    /**
     * flicking is true while a dismiss animation runs. noFlick is set when a horizontal flick
     * fires, so at most one fires per gesture; it is cleared on pointer up.
     */
    protected boolean flicking = false;
    protected boolean noFlick = false;

    /**
     * Time of the latest ACTION_MOVE. Inertia starts only if the pointer lifts within
     * MAX_DELAY_FOR_INERTIA_IN_MS of it.
     */
    protected long dateOfLastMove = 0L;

    /**
     * Recent drag deltas, capped at SPEED_HISTORY_SIZE entries and cleared on ACTION_DOWN. They
     * are averaged to get the release velocity.
     */
    protected SizeCappedList<PointF> speedHistory = new SizeCappedList<PointF>(SPEED_HISTORY_SIZE);

    private static final int SPEED_HISTORY_SIZE = 5;

    private static final int MAX_DELAY_FOR_INERTIA_IN_MS = 30;

    /**
     * Factor by which zooming must accumulate past a scale step before the scale leaves it, for
     * example beyond 1.5 when zooming in or below 1/1.5 when zooming out.
     */
    private static final float STEP_SCALE = 1.5f;

    protected SizeCappedList<Float> zoomSpeedHistory = new SizeCappedList<Float>(SPEED_HISTORY_SIZE);

    /*
     * Set when a fit could not be done yet (view or image not measured).
     * The fit is retried on the next layout change.
     */
    protected boolean deferredFit = false;

    /**
     * View size at the previous onDraw, null before the first draw. It is compared on each draw to
     * detect a resize.
     */
    protected Integer previousWidth = null;
    protected Integer previousHeight = null;

    /**
     * When true, drag and pinch moves are reported through fireTranslation and fireScaling and the
     * image is left unchanged. Inertia and the final matrix reapply in onTouch are skipped as
     * well.
     */
    protected boolean delegateTouchMotion = false;

    /**
     * HashSet, so adding the same listener twice keeps one entry, and callbacks run in no
     * particular order on the thread that fires them.
     */
    protected HashSet<Listener> listeners = new HashSet<Listener>();

    /**
     * In the callbacks, x and y are view coordinates, relX and relY are bitmap pixel coordinates
     * under the inverse image matrix, and widthRelX and widthRelY are those values divided by the
     * bitmap width, for both axes.
     */
    public static interface Listener {
        public void onTouchDown(float x, float y, float relX,
                                float relY, float widthRelX, float widthRelY,
                                int naturalWidth, int naturalHeight);

        public void onTouchUp(float x, float y, float relX,
                              float relY, float widthRelX, float widthRelY,
                              int naturalWidth, int naturalHeight);

        public void onTranslation(float x, float y, float relX, float relY,
                                  float widthRelX, float widthRelY, float speedX,
                                  float speedY, float relSpeedX, float relSpeedY, float widthRelSpeedX,
                                  float widthRelSpeedY, int naturalWidth, int naturalHeight);

        public void onScale(float midX, float midY, float zoomSpeed, float zoomSpeedX, float zoomSpeedY);

        public void onClick();

        public void onNonConsumedMouseUp();

        public void onTripleTouch();

        public void onMatrixChange(Matrix currentMatrix);
    }

    /**
     * Result of getCurrentRelativePositions, holding the same three coordinate pairs that the
     * Listener callbacks receive.
     */
    public static class RelativePositions {
        public float x;
        public float y;
        public float relX;
        public float relY;
        public float widthRelX;
        public float widthRelY;
    }

    /**
     * Provide a default listener class, so that only the desired methods need
     * to be overridden
     */
    public static abstract class DefaultListener implements Listener {
        public void onTouchDown(float x, float y, float relX, float relY,
                                float widthRelX, float widthRelY, int naturalWidth, int naturalHeight) {
        }

        public void onTouchUp(float x, float y, float relX, float relY,
                              float widthRelX, float widthRelY, int naturalWidth, int naturalHeight) {
        }

        public void onTranslation(float x, float y, float relX, float relY,
                                  float widthRelX, float widthRelY, float speedX, float speedY,
                                  float relSpeedX, float relSpeedY, float widthRelSpeedX,
                                  float widthRelSpeedY, int naturalWidth, int naturalHeight) {
        }

        public void onScale(float midX, float midY, float zoomSpeed,
                            float zoomSpeedX, float zoomSpeedY) {
        }

        public void onClick() {
        }

        public void onNonConsumedMouseUp() {
        }

        public void onTripleTouch() {
        }

        public void onMatrixChange(Matrix currentMatrix) {
        }
    }

    public PictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PictureView(Context context) {
        super(context);
        init();
    }

    /**
     * MATRIX scale type is required for setImageMatrix to take effect. On API 11 and above, a
     * layout change listener retries a fit that was deferred because the view or bitmap had no
     * size; below that, no retry is registered. The flick threshold and border are converted last.
     */
    protected void init() {
        Log.d(TAG, ">>>>>>>>> init");
        this.setScaleType(ImageView.ScaleType.MATRIX);
        this.setOnTouchListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (PictureView.this.deferredFit)
                        PictureView.this.fitImageToViewBounds();
                }
            });
        flickSpeedInPixels = AndroidUtils.dpToPixels(getContext(), FLICK_SPEED);
        dezoomedBorder = AndroidUtils.dpToPixels(getContext(), DEZOOMED_BORDER);
    }

    /**
     * Wraps the superclass state in a Bundle alongside the three transform fields, which
     * onRestoreInstanceState reads back under the same keys.
     */
    public Parcelable onSaveInstanceState() {
        Log.d(TAG, ">>>>>>>>> onSaveInstanceState");
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("currentScale", currentScale);
        bundle.putFloat("currentTranslationX", currentTranslationX);
        bundle.putFloat("currentTranslationY", currentTranslationY);
        return bundle;
    }

    /**
     * Rebuilds the matrix from the restored values before handing the nested superclass state on.
     * Any state that is not a Bundle goes to the superclass unchanged.
     */
    public void onRestoreInstanceState(Parcelable state) {
        Log.d(TAG, ">>>>>>>>> onRestoreInstanceState");
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            currentScale = bundle.getFloat("currentScale");
            currentTranslationX = bundle.getFloat("currentTranslationX");
            currentTranslationY = bundle.getFloat("currentTranslationY");
            Log.d(TAG, ">>>>>>>>> currentScale = " + currentScale + " currentTX=" + currentTranslationX + " currentTy=" + currentTranslationY);
            setMatrixToCurrentTranslationAndScale();
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Called when the user clicks on the view and the view has not been dragged
     */
    public boolean performClick() {
        Log.d(TAG, "TAP:!!!!");
        fireOnClick();
        return super.performClick();
    }

    public void setImageBitmap(Bitmap bitmap, float pixelAspectRatio,
                               Resources resources) {
        setImageBitmap(bitmap, pixelAspectRatio, resources, false);
    }

    /**
     * Resets matrix and savedMatrix to the view's current image matrix but leaves currentScale and
     * the translation as they were. Callers fit, center or preserve the transform afterward.
     * antialiased turns on bitmap filtering when the bitmap is scaled.
     */
    public void setImageBitmap(Bitmap bitmap, float pixelAspectRatio,
                               Resources resources, boolean antialiased) {
        this.bitmap = bitmap;
        BitmapDrawable bd = new BitmapDrawable(resources, bitmap);
        bd.setFilterBitmap(antialiased);
        super.setImageDrawable(bd);
        this.pixelAspectRatio = pixelAspectRatio;
        matrix.set(this.getImageMatrix());
        savedMatrix.set(this.getImageMatrix());
        if (bitmap != null) {
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Make the image fit the view bounds
     */
    public void fitImageToViewBounds() {
        int width = this.getWidth();
        int height = this.getHeight();
        if (width == 0 || height == 0) {
            this.deferredFit = true;
            return;
        }
        if (imageWidth == 0 || imageHeight == 0) {
            this.deferredFit = true;
            return;
        }
        this.deferredFit = false;
        float widthRatio = (width) / (imageWidth * pixelAspectRatio);
        float heightRatio = (float) (height) / imageHeight;
        zoomIntroductionTargetScale = Math.min(widthRatio, heightRatio);
        // During a zoom introduction only the target changes here; the running animation picks it
        // up, and one frame is applied at once.
        if (!this.zoomIntroducing) {
            currentScale = zoomIntroductionTargetScale;
            currentTranslationX = width / 2f - pixelAspectRatio * imageWidth
                    * currentScale / 2;
            currentTranslationY = height / 2f - imageHeight * currentScale / 2;
            setMatrixToCurrentTranslationAndScale();
            matrix.set(this.getImageMatrix());
            savedMatrix.set(this.getImageMatrix());
        } else
            applyZoomIntroduction();
    }

    /**
     * Make the image fit as best as possible into a view with the given
     * insets
     */
    public void fitImageToViewBounds(float lInset, float tInset, float rInset, float bInset) {
        int width = this.getWidth();
        int height = this.getHeight();
        if (width == 0 || height == 0) {
            this.deferredFit = true;
            return;
        }
        if (imageWidth == 0 || imageHeight == 0) {
            this.deferredFit = true;
            return;
        }
        this.deferredFit = false;
        float w = width - lInset - rInset;
        float h = height - tInset - bInset;
        float widthRatio = w / (imageWidth * pixelAspectRatio);
        float heightRatio = h / imageHeight;
        zoomIntroductionTargetScale = Math.min(widthRatio, heightRatio);
        if (!this.zoomIntroducing) {
            currentScale = zoomIntroductionTargetScale;
            currentTranslationX = lInset + w / 2 - pixelAspectRatio * imageWidth
                    * currentScale / 2;
            currentTranslationY = tInset + h / 2 - imageHeight * currentScale / 2;
            setMatrixToCurrentTranslationAndScale();
            matrix.set(this.getImageMatrix());
            savedMatrix.set(this.getImageMatrix());
        } else
            applyZoomIntroduction();
    }

    /**
     * Apply a transform to current image so as to preserve all the transforms applied after the original image
     * that was scaled to a given Dimensions.
     *
     * @param originDim       The Dimensions of the original image
     * @param originMatrix    The matrix obtainable when the original image is displayed
     */
    public void preserveTransform(Dimensions originDim, Matrix originMatrix) {
        if (bitmap == null)
            return;
        if (originDim == null)
            return;
        float currentWidthRatio = (originDim.width) / (float) bitmap.getWidth();
        float currentHeightRatio = (originDim.height) / (float) bitmap.getHeight();
        float currentGlobalRatio = (currentHeightRatio + currentWidthRatio) / 2;
        currentScale *= currentGlobalRatio;
        setMatrixToCurrentTranslationAndScale();
        matrix.set(this.getImageMatrix());
        savedMatrix.set(this.getImageMatrix());
    }

    /**
     * Raises the scale to at least the fit scale, keeps any larger zoom, and then centers the
     * image, discarding any earlier pan. It does nothing if the view or bitmap has no size yet.
     */
    public void centerImage() {
        int width = this.getWidth();
        int height = this.getHeight();
        if (width == 0 || height == 0 || imageWidth == 0 || imageHeight == 0) {
            Log.d(TAG, "Cannot center now");
            return;
        }
        float widthRatio = (width) / (imageWidth * pixelAspectRatio);
        float heightRatio = (float) (height) / imageHeight;
        float sMin = Math.min(widthRatio, heightRatio);
        currentScale = Math.max(currentScale, sMin);

        Log.d(TAG, "view: " + width + " " + height);
        Log.d(TAG, "translation was " + currentTranslationX + " "
                + currentTranslationY);
        currentTranslationX = width / 2f - pixelAspectRatio * imageWidth
                * currentScale / 2;
        currentTranslationY = height / 2f - imageHeight * currentScale / 2;

        Log.d(TAG, "translation now " + currentTranslationX + " "
                + currentTranslationY);

        setMatrixToCurrentTranslationAndScale();
        matrix.set(this.getImageMatrix());
        savedMatrix.set(this.getImageMatrix());

    }

    /**
     * Start a zoom introduction animation.
     *
     * @param duration The duration of the animation in seconds.
     */
    public void zoomIntroduce(float duration) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        if (width == 0 || height == 0) {
            this.deferredFit = true;
            return;
        }
        if (imageWidth == 0 || imageHeight == 0) {
            this.deferredFit = true;
            return;
        }
        this.deferredFit = false;
        this.zoomIntroducing = true;
        float widthRatio = (width) / (imageWidth * pixelAspectRatio);
        float heightRatio = (float) (height) / imageHeight;
        zoomIntroductionTargetScale = Math.min(widthRatio, heightRatio);
        zoomIntroductionStartTime = System.currentTimeMillis();
        zoomIntroductionDuration = duration;
        currentScale = 0;
        currentTranslationX = width / 2f - pixelAspectRatio * imageWidth
                * zoomIntroductionTargetScale / 2;
        currentTranslationY = height / 2f - imageHeight
                * zoomIntroductionTargetScale / 2;

        setMatrixToCurrentTranslationAndScale();
        matrix.set(this.getImageMatrix());
        savedMatrix.set(this.getImageMatrix());
        // Calls applyZoomIntroduction every 16 ms. The loop ends because applyZoomIntroduction
        // caps the scale at the target, and ending it clears zoomIntroducing.
        new Thread() {
            public void run() {
                while (currentScale < zoomIntroductionTargetScale) {
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                    }
                    applyZoomIntroduction();
                }
                zoomIntroducing = false;
            }
        }.start();
    }

    /**
     * Scale = target * elapsed seconds / duration, capped at the target, with the translation
     * recentered each frame. Example: target 0.27 and duration 0.5 s give 0.135 after 250 ms. The
     * fields are computed on the calling thread, and the matrix is applied on the UI thread.
     */
    protected void applyZoomIntroduction() {
        int width = PictureView.this.getWidth();
        int height = PictureView.this.getHeight();
        long date = System.currentTimeMillis();
        synchronized (this) {
            currentScale = Math.min(zoomIntroductionTargetScale,
                    zoomIntroductionTargetScale
                            * (date - zoomIntroductionStartTime) * 0.001f
                            / zoomIntroductionDuration);
            currentTranslationX = width / 2f - pixelAspectRatio * imageWidth
                    * currentScale / 2;
            currentTranslationY = height / 2f - imageHeight * currentScale / 2;
        }
        Activity a = (Activity) PictureView.this.getContext();
        a.runOnUiThread(new Runnable() {
            public void run() {
                PictureView.this.setMatrixToCurrentTranslationAndScale();
            }
        });
    }

    /**
     * Replaces the bitmap and fits it while holding the view's monitor, the same lock that guards
     * scaleSteps.
     */
    public synchronized void setImageBitmapAndFit(Bitmap bitmap,
                                                  float pixelAspectRatio, Resources resources,
                                                  boolean antialiased) {
        setImageBitmap(bitmap, pixelAspectRatio, resources, antialiased);
        this.fitImageToViewBounds();
    }

    public synchronized void setImageBitmapAndFit(Bitmap bitmap,
                                                  float pixelAspectRatio, Resources resources) {
        setImageBitmapAndFit(bitmap, pixelAspectRatio, resources, false);
    }

    /**
     * The old bitmap's size is captured before the bitmap is replaced. With no previous bitmap,
     * the new one keeps whatever scale and translation are current.
     */
    public synchronized void setImageBitmapAndPreserveTransform(Bitmap bitmap,
                                                                float pixelAspectRatio, Resources resources, boolean antialiased) {
        Dimensions old = this.bitmap != null ? new Dimensions(this.bitmap.getWidth(), this.bitmap.getHeight()) : null;
        Matrix originMatrix = new Matrix(matrix);
        setImageBitmap(bitmap, pixelAspectRatio, resources, antialiased);
        if (old != null)
            preserveTransform(old, originMatrix);
    }

    public synchronized void setImageBitmapAndPreserveTransform(Bitmap bitmap,
                                                                float pixelAspectRatio, Resources resources) {
        setImageBitmapAndPreserveTransform(bitmap, pixelAspectRatio, resources, false);
    }

    /**
     * Sets the bitmap without filtering, then animates it in over duration seconds.
     */
    public void zoomIntroduceImageBitmap(Bitmap bitmap, float pixelAspectRatio,
                                         Resources resources, float duration) {
        setImageBitmap(bitmap, pixelAspectRatio, resources);
        zoomIntroduce(duration);
    }

    /**
     * Scale is applied before translation, so the translation stays in plain view pixels. Example:
     * scale 2, aspect 1 and tx 10 map bitmap x = 5 to view x = 20. Every rebuild notifies
     * listeners through fireMatrixChange.
     */
    protected void setMatrixToCurrentTranslationAndScale() {
        matrix = new Matrix();
        matrix.postScale(currentScale * pixelAspectRatio, currentScale);
        matrix.postTranslate(currentTranslationX, currentTranslationY);
        setImageMatrix(matrix);
        fireMatrixChange();
    }

    /**
     * Recenters only when both width and height differ from the previous draw, as on a rotation. A
     * change in just one dimension keeps the current transform.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (previousWidth != null && previousHeight != null) {
            if (!previousWidth.equals(getWidth()) && !previousHeight.equals(getHeight())) {
                centerImage();
            }
        }
        previousWidth = getWidth();
        previousHeight = getHeight();
        super.onDraw(canvas);
    }

    /**
     * minScale fits the image inside the view less the border, and maxScale is 100 unless minScale
     * is larger. It returns early, keeping the previous limits, when the view or bitmap has no
     * size.
     */
    public void computeMinMaxScaling() {
        int width = PictureView.this.getWidth();
        int height = PictureView.this.getHeight();
        if (width == 0 || height == 0)
            return;
        if (imageWidth == 0 || imageHeight == 0)
            return;
        float widthRatio = (width) / (imageWidth * pixelAspectRatio);
        float heightRatio = (float) (height) / imageHeight;
        float sMin = Math.min(widthRatio, heightRatio);
        minScale = Math.min((width - dezoomedBorder) / (imageWidth * pixelAspectRatio), (height - dezoomedBorder) / imageHeight);
        maxScale = Math.max(minScale, 100);
    }


    /**
     * Proceed to translation and scaling so as to keep the image within the view
     */
    public void keepImageInBounds() {
        if (limitedInteraction())
            return;
        int width = PictureView.this.getWidth();
        int height = PictureView.this.getHeight();
        float widthRatio = (width) / (imageWidth * pixelAspectRatio);
        float heightRatio = (float) (height) / imageHeight;
        float sMin = Math.min(widthRatio, heightRatio);
        float x = width / 2f - imageWidth * pixelAspectRatio * sMin / 2;
        float y = height / 2f - imageHeight * sMin / 2;
        float mx = x + imageWidth * pixelAspectRatio * sMin;
        float my = y + imageHeight * sMin;
        if (currentScale > sMin) {
            if (currentTranslationX > x)
                currentTranslationX = x;
            else if ((currentTranslationX + imageWidth * pixelAspectRatio
                    * currentScale) < mx)
                currentTranslationX = mx - imageWidth * pixelAspectRatio
                        * currentScale;
            if (currentTranslationY > y)
                currentTranslationY = y;
            else if ((currentTranslationY + imageHeight * currentScale) < my)
                currentTranslationY = my - imageHeight * currentScale;
        } else {
            currentTranslationX = width / 2f - pixelAspectRatio * imageWidth
                    * currentScale / 2;
            currentTranslationY = height / 2f - imageHeight * currentScale / 2;
        }
    }

    /**
     * The multiplier comes from currentZoomSpeed, the same value callers pass in. Example: step
     * 1.0, scale 1.0 and speed 1.1 per move: stepScale runs 1.1, 1.21, 1.33, 1.46 while the scale
     * stays at 1.0; at 1.61 (above 1.5) the scale jumps to 1.1 and stepScale resets.
     */
    public void updateCurrentScale(float zoomSpeed) {
        float candidateScale = currentScale * currentZoomSpeed;
        boolean mustScaleByStep = true;
        boolean scaledByStep = false;
        // NaN marks the first call after ACTION_DOWN; it resets the accumulator and skips step
        // handling for this call only.
        if (Float.isNaN(stepScale)) {
            stepScale = 0.f;
            mustScaleByStep = false;
        }

        if (mustScaleByStep) {
            ArrayList<Float> steps = null;
            // Iterates over a copy taken under the lock, so addScaleStep from another thread
            // cannot change the list while it is being walked.
            synchronized (this) {
                if (scaleSteps != null)
                    steps = new ArrayList<Float>(scaleSteps);
            }
            if (steps != null) {
                for (Float step : steps) {
                    if (step == null)
                        continue;
                    if (candidateScale < step && currentScale >= step) {
                        if (stepScale == 0.f)
                            stepScale = 1.f;
                        stepScale = stepScale * currentZoomSpeed;
                        if (stepScale < 1.f / STEP_SCALE) {
                            currentScale = candidateScale;
                            stepScale = 0.f;
                        } else
                            currentScale = step;
                        Log.d(TAG, ">>>>>>>>>>> Scale step at " + step + " currentScale = " + currentScale + " stepScale=" + stepScale + " currentZoomSpeed=" + currentZoomSpeed);
                        scaledByStep = true;
                    } else if (candidateScale > step && currentScale <= step) {
                        if (stepScale == 0.f)
                            stepScale = 1.f;
                        stepScale = stepScale * currentZoomSpeed;
                        if (stepScale > STEP_SCALE) {
                            currentScale = candidateScale;
                            stepScale = 0.f;
                        } else {
                            currentScale = step;
                        }
                        Log.d(TAG, "<<<<<<<<<<<<< Scale step at " + step + " currentScale = " + currentScale + " stepScale=" + stepScale + " currentZoomSpeed=" + currentZoomSpeed);
                        scaledByStep = true;
                    }

                }
            }
        }

        if (!scaledByStep) {
            currentScale = candidateScale;
        }

        // The final clamp applies whether or not a step held the scale.
        currentScale = Math.max(minScale,
                Math.min(maxScale,
                        currentScale));
    }

    /**
     * Limits are recomputed on every event so they follow the current view size. It always returns
     * true, consuming every event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;

        computeMinMaxScaling();
        // Handle touch events here...

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            // currentTouch is set before fireTouchDown so listeners get the new point. The
            // history, drag distance and step state reset for the new gesture.
            case MotionEvent.ACTION_DOWN:
                currentTouchX = event.getX();
                currentTouchY = event.getY();
                fireTouchDown();
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                speedHistory.clear();
                touchDragDistance = 0.f;
                stepScale = Float.NaN;
                mode = DRAG;
                break;
            // Action index 2 means a third pointer went down. Spacing and midpoint always use
            // pointers 0 and 1, and a zoom starts only if they are more than 5 px apart.
            case MotionEvent.ACTION_POINTER_DOWN:
                Log.d(TAG, "@@@@@@@@@@@@@@@@ action index: " + event.getActionIndex());
                if (event.getActionIndex() == 2)
                    fireOnTripleTouch();
                lastSpacing = spacing(event);
                lastSpacingX = Math.abs(event.getX(0) - event.getX(1));
                lastSpacingY = Math.abs(event.getY(0) - event.getY(1));
                if (lastSpacing > 5f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;
            // A total drag under 5 dp is reported as a non-consumed up before the shared
            // pointer-up handling.
            case MotionEvent.ACTION_UP:
                if (touchDragDistance < AndroidUtils.dpToPixels(getContext(), 5)) {
                    fireOnNonConsumedMouseUp();
                }
                // falls through
            case MotionEvent.ACTION_POINTER_UP:
                noFlick = false;
                if (mode == DRAG) {
                    // Raw pixel threshold, unlike the dp-based one above.
                    if (touchDragDistance < 10)
                        this.performClick();
                    inertialDrag();
                } else if (mode == ZOOM) {
                    inertialZoom();
                }
                mode = NONE;
                fireTouchUp();
                break;
            case MotionEvent.ACTION_MOVE:
                dateOfLastMove = System.currentTimeMillis();
                if (mode == DRAG) {
                    currentSpeedX = event.getX() - lastTouchX;
                    currentSpeedY = event.getY() - lastTouchY;
                    speedHistory.add(new PointF(currentSpeedX, currentSpeedY));
                    touchDragDistance += Math.sqrt(currentSpeedX * currentSpeedX + currentSpeedY * currentSpeedY);
                    // Deltas and distance are recorded before this check, but during a flick or
                    // zoom introduction the event returns without panning.
                    if (limitedInteraction())
                        return true;
                    // A move that triggers a flick hook neither pans nor updates lastTouch, so the
                    // next delta is measured from the earlier point.
                    if (!handleFlick()) {
                        currentTouchX = event.getX();
                        currentTouchY = event.getY();
                        if (delegateTouchMotion)
                            fireTranslation();
                        else {
                            currentTranslationX += currentSpeedX;
                            currentTranslationY += currentSpeedY;
                            keepImageInBounds();
                            setMatrixToCurrentTranslationAndScale();
                        }
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                    }
                } else if (mode == ZOOM) {
                    if (limitedInteraction())
                        return true;
                    currentSpeedX = event.getX() - lastTouchX;
                    currentSpeedY = event.getY() - lastTouchY;
                    touchDragDistance += Math.sqrt(currentSpeedX * currentSpeedX + currentSpeedY * currentSpeedY);
                    float newDist = spacing(event);
                    float newDistX = Math.abs(event.getX(0) - event.getX(1));
                    float newDistY = Math.abs(event.getY(0) - event.getY(1));
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        // The old scale is kept so the translation can be re-anchored about mid:
                        // tx' = mid - new*(mid - tx)/old. Example: mid 500, tx 100 and scale 1 to
                        // 2 give tx' = -300, and the bitmap point at x = 400 stays under x = 500.
                        float scale = currentScale;
                        currentZoomSpeed = newDist / lastSpacing;
                        currentZoomSpeedX = lastSpacingX > 0 ? (newDistX / lastSpacingX) : 0;
                        currentZoomSpeedY = lastSpacingY > 0 ? (newDistY / lastSpacingY) : 0;
                        zoomSpeedHistory.add(currentZoomSpeed);
                        if (delegateTouchMotion)
                            fireScaling();
                        else {
                            updateCurrentScale(currentZoomSpeed);

                            currentTranslationX = mid.x - currentScale
                                    * (mid.x - currentTranslationX) / scale;
                            currentTranslationY = mid.y - currentScale
                                    * (mid.y - currentTranslationY) / scale;

                            keepImageInBounds();
                            setMatrixToCurrentTranslationAndScale();
                        }
                        // Spacing is stored only after a move whose pointers are more than 5 px
                        // apart, so each zoom speed is relative to the previous accepted move.
                        lastSpacing = newDist;
                        lastSpacingX = newDistX;
                        lastSpacingY = newDistY;
                    }
                }
                break;
        }
        // In normal mode the matrix is applied and reported again after every event, including
        // down and up events.
        if (!delegateTouchMotion) {
            view.setImageMatrix(matrix);
            fireMatrixChange();
        }
        return true; // indicate event was handled
    }

    /**
     * Left and right flicks require the image edge on the far side to already touch the view edge,
     * within a 0.001 px tolerance, and they set noFlick. The vertical flicks do not set noFlick,
     * so they can fire on every fast move.
     */
    protected boolean handleFlick() {
        if (noFlick)
            return false;
        if (currentSpeedX < -flickSpeedInPixels
                && (currentTranslationX + pixelAspectRatio * imageWidth
                * currentScale) <= (this.getWidth() + 0.001f)
                && !limitedInteraction()) {
            Log.d(TAG, "@@@@@@@@@@@ flickLeft");
            noFlick = true;
            flickLeft();
            return true;
        } else if (currentSpeedX > flickSpeedInPixels
                && currentTranslationX >= -0.001f && !limitedInteraction()) {
            Log.d(TAG, "@@@@@@@@@@@ flickRight");
            noFlick = true;
            flickRight();
            return true;
        } else if (currentSpeedY < -flickSpeedInPixels
                && (currentTranslationY + imageHeight
                * currentScale) <= (this.getHeight() + 0.001f)
                && !limitedInteraction()) {
            flickTop();
            return true;
        } else if (currentSpeedY > flickSpeedInPixels
                && currentTranslationY >= -0.001f && !limitedInteraction()) {
            flickBottom();
            return true;
        }
        return false;
    }

    /**
     * flickLeft, flickRight, flickTop and flickBottom are empty by default; subclasses override
     * them to act on a flick.
     */
    protected void flickLeft() {
        // Hook for subclasses
    }

    protected void flickRight() {
        // Hook for subclasses
    }

    protected void flickTop() {
        // Hook for subclasses
    }

    protected void flickBottom() {
        // Hook for subclasses
    }

    /**
     * Slides the image right at a constant speed until its left edge reaches the view's right
     * edge, over about t seconds. Example: width 1080, tx 0 and t 0.3 give 3600 px/s, about 58 px
     * per 16 ms frame. It is ignored while another dismiss runs, and continuation runs on the
     * worker thread.
     */
    public void dismissRight(final float t, final Runnable continuation) {
        if (flicking)
            return;
        flicking = true;

        final float targetTranslationX = this.getWidth();
        final float s = (targetTranslationX - currentTranslationX) / t;
        new Thread() {
            public void run() {

                long date = System.currentTimeMillis();
                while (currentTranslationX < targetTranslationX) {
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                    }
                    long date2 = System.currentTimeMillis();
                    float dt = (date2 - date) * 0.001f;
                    float d = s * dt;
                    currentTranslationX += d;
                    date = date2;
                    Activity a = (Activity) PictureView.this.getContext();
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            PictureView.this.setMatrixToCurrentTranslationAndScale();
                        }
                    });

                }
                flicking = false;
                if (continuation != null) {
                    continuation.run();
                }
            }
        }.start();
    }

    /**
     * Slides the image left until its right edge reaches x = 0, with the same timing, guard and
     * continuation thread as dismissRight.
     */
    public void dismissLeft(final float t, final Runnable continuation) {
        if (flicking)
            return;
        flicking = true;

        getWidth();
        final float targetTranslationX = -currentScale * imageWidth
                * pixelAspectRatio;
        final float s = (targetTranslationX - currentTranslationX) / t;
        new Thread() {
            public void run() {

                long date = System.currentTimeMillis();
                while (currentTranslationX > targetTranslationX) {
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                    }
                    long date2 = System.currentTimeMillis();
                    float dt = (date2 - date) * 0.001f;
                    float d = s * dt;
                    currentTranslationX += d;
                    date = date2;
                    Activity a = (Activity) PictureView.this.getContext();
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            PictureView.this.setMatrixToCurrentTranslationAndScale();
                        }
                    });

                }
                flicking = false;
                if (continuation != null) {
                    continuation.run();
                }
            }
        }.start();
    }

    /**
     * Starts only when release follows the last move within 30 ms. Each 16 ms frame moves by the
     * speed, then multiplies it by 0.9, so total travel is about 9 times the averaged delta: an
     * average of 20 px gives roughly 180 px more. A new touch stops it.
     */
    protected void inertialDrag() {
        if (delegateTouchMotion)
            return;
        if ((System.currentTimeMillis() - dateOfLastMove) > MAX_DELAY_FOR_INERTIA_IN_MS)
            return;
        if (limitedInteraction())
            return;
        setCurrentSpeedFromAverageOfHistory();
        new Thread() {
            public void run() {
                while (Math.max(Math.abs(currentSpeedX),
                        Math.abs(currentSpeedY)) > 0.01f) {
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                    }
                    if (mode == DRAG || mode == ZOOM)
                        return;
                    currentSpeedX *= 0.9f;
                    currentSpeedY *= 0.9f;
                    currentTranslationX += currentSpeedX;
                    currentTranslationY += currentSpeedY;
                    Activity a = (Activity) PictureView.this.getContext();
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            PictureView.this.keepImageInBounds();
                            PictureView.this.setMatrixToCurrentTranslationAndScale();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Each frame multiplies the log of every zoom speed by 0.9, for example 1.1 becomes about
     * 1.09, and applies the scale about mid until |log| drops to 0.001. A new touch stops it.
     * Clamping to bounds happens on the UI thread.
     */
    protected void inertialZoom() {
        if (delegateTouchMotion)
            return;
        if ((System.currentTimeMillis() - dateOfLastMove) > MAX_DELAY_FOR_INERTIA_IN_MS)
            return;
        setCurrentSpeedFromAverageOfHistory();
        new Thread() {
            public void run() {
                while (Math.abs(Math.log(currentZoomSpeed)) > 0.001) {
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                    }
                    if (mode == DRAG || mode == ZOOM)
                        return;
                    float scale = currentScale;
                    currentZoomSpeed = (float) Math.exp(Math
                            .log(currentZoomSpeed) * 0.9);
                    currentZoomSpeedX = (float) Math.exp(Math
                            .log(currentZoomSpeedX) * 0.9);
                    currentZoomSpeedY = (float) Math.exp(Math
                            .log(currentZoomSpeedY) * 0.9);
                    updateCurrentScale(currentZoomSpeed);
                    currentTranslationX = mid.x - currentScale
                            * (mid.x - currentTranslationX) / scale;
                    currentTranslationY = mid.y - currentScale
                            * (mid.y - currentTranslationY) / scale;
                    Activity a = (Activity) PictureView.this.getContext();
                    a.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(TAG, "inertial zoom " + currentZoomSpeed);
                            PictureView.this.keepImageInBounds();
                            PictureView.this.setMatrixToCurrentTranslationAndScale();
                        }
                    });

                }
            }
        }.start();
    }

    /**
     * Mean of the recorded drag deltas, or zero when none are recorded. Example: (10,0) and (20,4)
     * give (15,2).
     */
    private void setCurrentSpeedFromAverageOfHistory() {
        currentSpeedX = 0;
        currentSpeedY = 0;
        if (!speedHistory.isEmpty()) {
            for (PointF speed : speedHistory) {
                currentSpeedX += speed.x;
                currentSpeedY += speed.y;
            }
            currentSpeedX /= speedHistory.size();
            currentSpeedY /= speedHistory.size();
        }
    }

    /** Look up the action name and the pointer data of an event, for debugging */
    private void dumpEvent(MotionEvent event) {
        String names[] = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        String name = names[event.getAction() & MotionEvent.ACTION_MASK];
        for (int i = 0; i < event.getPointerCount(); i++) {
            event.getPointerId(i);
            event.getX(i);
            event.getY(i);
        }
    }

    /** Determine the space between the first two fingers */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Calculate the mid point of the first two fingers */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public void setDelegateTouchMotion(boolean delegateTouchMotion) {
        this.delegateTouchMotion = delegateTouchMotion;
    }

    public boolean getDelegateTouchMotion() {
        return delegateTouchMotion;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void fireOnClick() {
        for (Listener listener : listeners)
            listener.onClick();
    }

    public void fireOnTripleTouch() {
        for (Listener listener : listeners)
            listener.onTripleTouch();
    }

    /**
     * Relative speeds divide the view delta by currentScale only, so a 30 px move at scale 2 is 15
     * bitmap pixels. The width-relative values are 0 when there is no bitmap or its width is 0.
     */
    public void fireTranslation() {
        RelativePositions positions = getCurrentRelativePositions();
        float relSpeedX = currentSpeedX / currentScale;
        float relSpeedY = currentSpeedY / currentScale;
        float widthRelSpeedX = 0;
        float widthRelSpeedY = 0;
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            if (bitmap.getWidth() > 0) {
                widthRelSpeedX = relSpeedX / bitmap.getWidth();
                widthRelSpeedY = relSpeedY / bitmap.getWidth();
            }
        }
        for (Listener listener : listeners)
            listener.onTranslation(positions.x, positions.y, positions.relX,
                    positions.relY, positions.widthRelX, positions.widthRelY,
                    currentSpeedX, currentSpeedY, relSpeedX, relSpeedY,
                    widthRelSpeedX, widthRelSpeedY, imageWidth, imageHeight);
    }

    /**
     * Maps the touch point through the inverse image matrix into bitmap pixels. Example: scale 2
     * and tx 100 map view x = 300 to bitmap x = 100. If the matrix cannot be inverted, as at scale
     * 0, the inverse stays identity and the raw view point is returned.
     */
    public RelativePositions getCurrentRelativePositions() {
        RelativePositions retVal = new RelativePositions();
        float xy[] = new float[2];
        xy[0] = retVal.x = currentTouchX;
        xy[1] = retVal.y = currentTouchY;
        Matrix matrix = getImageMatrix();
        Matrix invertedMatrix = new Matrix();
        matrix.invert(invertedMatrix);
        invertedMatrix.mapPoints(xy);
        retVal.relX = xy[0];
        retVal.relY = xy[1];
        retVal.widthRelX = 0;
        retVal.widthRelY = 0;
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            if (bitmap.getWidth() > 0) {
                retVal.widthRelX = retVal.relX / bitmap.getWidth();
                retVal.widthRelY = retVal.relY / bitmap.getWidth();
            }
        }
        return retVal;
    }

    public void fireTouchDown() {
        RelativePositions positions = getCurrentRelativePositions();
        for (Listener listener : listeners)
            listener.onTouchDown(positions.x, positions.y, positions.relX,
                    positions.relY, positions.widthRelX, positions.widthRelY,
                    imageWidth, imageHeight);
    }

    public void fireTouchUp() {
        RelativePositions positions = getCurrentRelativePositions();
        for (Listener listener : listeners)
            listener.onTouchUp(positions.x, positions.y, positions.relX,
                    positions.relY, positions.widthRelX, positions.widthRelY,
                    imageWidth, imageHeight);
    }

    /**
     * Reports the pinch midpoint fixed at gesture start together with the latest zoom ratios.
     */
    public void fireScaling() {
        for (Listener listener : listeners)
            listener.onScale(mid.x, mid.y, currentZoomSpeed, currentZoomSpeedX, currentZoomSpeedY);
    }

    public void fireOnNonConsumedMouseUp() {
        for (Listener listener : listeners)
            listener.onNonConsumedMouseUp();
    }

    /**
     * Passes the view's current image matrix to each listener on the calling thread, which is a
     * worker thread when an animation runs a frame outside the UI runnable.
     */
    public void fireMatrixChange() {
        for (Listener listener : listeners)
            listener.onMatrixChange(getImageMatrix());
    }

    /*
     * Add a scale level at which pinch zooming sticks until the zoom
     * has gone past it by a factor of STEP_SCALE.
     */
    public void addScaleStep(float scaleStep) {
        // Steps are not deduplicated or sorted; updateCurrentScale checks them in insertion order.
        synchronized (this) {
            scaleSteps.add(scaleStep);
        }
    }

    /**
     * Return TRUE if view is in a mode where it will not accept user motion
     */
    public boolean limitedInteraction() {
        // True during a dismiss animation or a zoom introduction. Touch panning and zooming,
        // keepImageInBounds, handleFlick and inertialDrag all back off while it holds.
        return flicking || zoomIntroducing;
    }
}
