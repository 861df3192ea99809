package com.bravotec.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A set of controls over an image to indicate and control image cropping.
 * The crop view must overlay an image-containing view. The bounds of the CropView and this image must
 * be the same. The bounds of the image relative to the CropView must be communicated to CropView via
 * the setBounds call.
 */
public class CropView extends View
{
    private static final String TAG = CropView.class.toString();

    /**
     * The bounds the crop is kept within
     */
    protected RectF bounds = new RectF(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

    /**
     * The cropped area
     */
    protected float x1 = 0, x2 = 0, y1 = 0, y2 = 0;

    /**
     * Aspect ratio being maintained by the corp. Width/Height. If <= 0 then free aspect ratio.
     */
    protected float aspectRatio = 0;

    /**
     * What we are dragging
     */
    protected static final int DRAG_NONE = 0x0,
            DRAG_X1 = 0x1,
            DRAG_X2 = 0x2,
            DRAG_Y1 = 0x4,
            DRAG_Y2 = 0x8,
            DRAG_BOX = 0x10;

    /**
     * How near field is for dragging of an edge
     */
    protected float handleRadius = 100;

    /**
     * Each move is applied as a delta from the last event, which is updated at the end of every
     * MOVE.
     */
    protected float lastTouchX = 0;
    protected float lastTouchY = 0;

    protected boolean initialized = false;

    protected Paint paint = new Paint();
    protected Paint paint2 = new Paint();

    protected int drag = DRAG_NONE;
    protected int radius = 20;
    protected int smallRadius = radius / 4;
    protected int thickness = 3;
    protected int thirdsThickness = 2;

    public CropView(Context context)
    {
        super(context);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context)
    {
        // Sizes are in physical units so the touch area and handles are the same size on any
        // screen density; handleRadius is 1 cm.
        handleRadius = AndroidUtils.cmToPixels(context, 1);
        radius = (int) AndroidUtils.cmToPixels(context, 0.3f);
        smallRadius = radius / 4;
        // At least 1 px so the lines never vanish on small radii.
        thickness = Math.round(Math.max(1, smallRadius / 3));
        thirdsThickness = Math.round(Math.max(1, smallRadius / 5));
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // draw the non-crop areas
        paint.setColor(Color.BLACK);
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), y1, paint); // top box
        canvas.drawRect(0, y2, getWidth(), getHeight(), paint); // bottom box
        canvas.drawRect(0, y1, x1, y2, paint); // left bar
        canvas.drawRect(x2, y1, getWidth(), y2, paint); // right bar

        // draw the crop rectangle
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        canvas.drawRect(x1, y1, x2, y2, paint);

        // thirds
        float tx = (x2 - x1) / 3;
        float ty = (y2 - y1) / 3;

        paint.setAlpha(192);
        paint.setStrokeWidth(thirdsThickness);
        canvas.drawLine(x1, y1 + ty, x2, y1 + ty, paint);
        canvas.drawLine(x1, y1 + 2 * ty, x2, y1 + 2 * ty, paint);
        canvas.drawLine(x1 + tx, y1, x1 + tx, y2, paint);
        canvas.drawLine(x1 + 2 * tx, y1, x1 + 2 * tx, y2, paint);

        paint.setStyle(Paint.Style.FILL);

        // draw drag thingies
        paint2.setColor(Color.WHITE);
        paint2.setAlpha(128);
        paint2.setStyle(Paint.Style.FILL);
        float my;
        my = (y1 + y2) / 2;
        canvas.drawOval(new RectF(x1 - radius, my - radius, x1 + radius, my + radius), paint2);
        canvas.drawOval(new RectF(x1 - smallRadius, my - smallRadius, x1 + smallRadius, my + smallRadius), paint);
        canvas.drawOval(new RectF(x2 - radius, my - radius, x2 + radius, my + radius), paint2);
        canvas.drawOval(new RectF(x2 - smallRadius, my - smallRadius, x2 + smallRadius, my + smallRadius), paint);
        my = (x1 + x2) / 2;
        canvas.drawOval(new RectF(my - radius, y1 - radius, my + radius, y1 + radius), paint2);
        canvas.drawOval(new RectF(my - smallRadius, y1 - smallRadius, my + smallRadius, y1 + smallRadius), paint);
        canvas.drawOval(new RectF(my - radius, y2 - radius, my + radius, y2 + radius), paint2);
        canvas.drawOval(new RectF(my - smallRadius, y2 - smallRadius, my + smallRadius, y2 + smallRadius), paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH)
    {
        // The default crop is set only once; later resizes keep the user's crop.
        if (!initialized)
        {
            setDefaultCrop();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                float x = event.getX();
                float y = event.getY();

                lastTouchX = x;
                lastTouchY = y;

                drag = DRAG_NONE;

                // else-if: when x1 and x2 are both within reach, only x1 is grabbed; the same
                // holds for y1 over y2. One x edge and one y edge can both be grabbed, giving a
                // corner drag.
                if (Math.abs(x1 - x) <= handleRadius)
                {
                    drag |= DRAG_X1;
                }
                else if (Math.abs(x2 - x) <= handleRadius)
                {
                    drag |= DRAG_X2;
                }
                if (Math.abs(y1 - y) <= handleRadius)
                {
                    drag |= DRAG_Y1;
                }
                else if (Math.abs(y2 - y) <= handleRadius)
                {
                    drag |= DRAG_Y2;
                }
                // The whole box moves only when no edge is within reach and the touch is strictly
                // inside.
                if (drag == DRAG_NONE && x1 < x && x < x2 && y1 < y && y < y2)
                {
                    drag = DRAG_BOX;
                }

                break;

            }
            case MotionEvent.ACTION_UP:
                drag = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:

                float dx = event.getX() - lastTouchX;
                float dy = event.getY() - lastTouchY;

                // The size before this move, so keepAspectRatio can tell whether the drag grew or
                // shrank the box.
                float w = x2 - x1;
                float h = y2 - y1;

                // An edge move is skipped if it would cross the opposite edge, so x1 < x2 and y1 <
                // y2 hold.
                if ((drag & DRAG_X1) != 0 && (x1 + dx < x2))
                {
                    x1 = Math.max(0, Math.max(bounds.left, x1 + dx));
                }
                else if ((drag & DRAG_X2) != 0 && (x2 + dx > x1))
                {
                    x2 = Math.min(getWidth(), Math.min(bounds.right, x2 + dx));
                }

                if ((drag & DRAG_Y1) != 0 && (y1 + dy < y2))
                {
                    y1 = Math.max(0, Math.max(bounds.top, y1 + dy));
                }
                else if ((drag & DRAG_Y2) != 0 && (y2 + dy > y1))
                {
                    y2 = Math.min(getHeight(), Math.min(bounds.bottom, y2 + dy));
                }

                // clamp the box move to the view and the bounds
                if ((drag & DRAG_BOX) != 0)
                {
                    // The delta is clamped so that both edges stay inside the view and the bounds.
                    // For example x1 = 10 with bounds.left = 0 limits dx to no less than -10.
                    dx = Math.min(Math.max(dx, Math.max(-x1, bounds.left - x1)), Math.min(getWidth() - x2, bounds.right - x2));
                    dy = Math.min(Math.max(dy, Math.max(-y1, bounds.top - y1)), Math.min(getHeight() - y2, bounds.bottom - y2));

                    x1 += dx;
                    x2 += dx;
                    y1 += dy;
                    y2 += dy;
                }

                keepAspectRatio(w, h);

                invalidate();

                lastTouchX = event.getX();
                lastTouchY = event.getY();

                break;
        }

        return true;
    }

    public void setDefaultCrop()
    {
        x1 = Math.max(0, bounds.left);
        // Minus 1 so the right and bottom edges stay on the last pixel inside the view.
        x2 = Math.min(getWidth() - 1, bounds.right);
        y1 = Math.max(0, bounds.top);
        y2 = Math.min(getHeight() - 1, bounds.bottom);
        initialized = true;
    }

    public void setFullImageCrop()
    {
        x1 = bounds.left;
        x2 = bounds.right;
        y1 = bounds.top;
        y2 = bounds.bottom;
        initialized = true;
    }

    public void setBounds(RectF bounds)
    {
        // Only shrinks the crop to fit; a crop fully outside the new bounds can be left with x1 >
        // x2.
        this.bounds = bounds;
        // reduce crop if needed.
        x1 = Math.max(bounds.left, x1);
        x2 = Math.min(bounds.right, x2);
        y1 = Math.max(bounds.top, y1);
        y2 = Math.min(bounds.bottom, y2);
    }

    public void setAspectRatio(float aspectRatio)
    {
        this.aspectRatio = aspectRatio;
        keepAspectRatio(x2 - x1, y2 - y1);
        postInvalidate();
    }

    /**
     * There's a catch with aspect ratio. When you drag and corner, you are changing the aspect ratio.
     * So effectively you are translating from one box to another and ... does the aspect ratio keep
     * its definition in terms of the old width or the new width?
     *
     * @param width crop width before the change
     * @param height crop height before the change
     */
    protected void keepAspectRatio(float width, float height)
    {
        // A ratio of 0 or less means free aspect, so nothing is adjusted.
        if (aspectRatio <= 0)
            return;

        // sizing is more complicated. Imagine you drag the left side: that establishes the height, and the width can be
        // calculated.
        // if the size is too big for the image it is reduced, keeping the aspect ratio, to fit in the image again.

        boolean constrained = (x2 - x1) > width || (y2 - y1) > height;

        float widthAR = (x2 - x1) / aspectRatio;
        float heightAR = aspectRatio * (y2 - y1);

        float crop_x = constrained ? Math.max(x2 - x1, heightAR) : Math.min(x2 - x1, heightAR);
        float crop_y = constrained ? Math.max(widthAR, y2 - y1) : Math.min(widthAR, y2 - y1);

        // check bounds. If bounds are out then reduce them maintaining aspect ratio

        if (crop_x > bounds.width())
        {
            crop_x = bounds.width();
            crop_y = crop_x / aspectRatio;
        }

        if (crop_y > bounds.height())
        {
            crop_y = bounds.height();
            crop_x = crop_y * aspectRatio;
        }

        // extra_x and extra_y can be negative, in which case the box shrinks.
        float extra_x = crop_x - (x2 - x1);
        float extra_y = crop_y - (y2 - y1);

        boolean dx1 = (drag & DRAG_X1) != 0;
        boolean dx2 = (drag & DRAG_X2) != 0;
        boolean dy1 = (drag & DRAG_Y1) != 0;
        boolean dy2 = (drag & DRAG_Y2) != 0;

        float avail_x1 = x1 - bounds.left;
        float avail_y1 = y1 - bounds.top;
        float avail_x2 = bounds.right - x2;
        float avail_y2 = bounds.bottom - y2;

        // The extra size goes on the dragged edge, so the opposite edge stays put; if that
        // overflows the bounds, the box is pinned to the bound it hit.
        if (dx1)
        {
            if (extra_x <= avail_x1)
            {
                x1 -= extra_x;
            }
            else
            {
                x1 = bounds.left;
                x2 = x1 + crop_x;
            }
        }
        else if (dx2)
        {
            if (extra_x <= avail_x2)
            {
                x2 += extra_x;
            }
            else
            {
                x2 = bounds.right;
                x1 = x2 - crop_x;
            }
        }
        else
        {
            // With no x edge dragged, the change is split evenly on both sides to keep the box
            // centered.
            if (extra_x / 2 <= avail_x1 && extra_x / 2 <= avail_x2)
            {
                x1 -= extra_x / 2;
                x2 += extra_x / 2;
            }
            else if (extra_x / 2 > avail_x1)
            {
                x1 = bounds.left;
                x2 = x1 + crop_x;
            }
            else
            {
                x2 = bounds.right;
                x1 = x2 - crop_x;
            }
        }

        if (dy1)
        {
            if (extra_y <= avail_y1)
            {
                y1 -= extra_y;
            }
            else
            {
                y1 = bounds.top;
                y2 = y1 + crop_y;
            }
        }
        else if (dy2)
        {
            if (extra_y <= avail_y2)
            {
                y2 += extra_y;
            }
            else
            {
                y2 = bounds.bottom;
                y1 = y2 - crop_y;
            }
        }
        else
        {
            if (extra_y / 2 <= avail_y1 && extra_y / 2 <= avail_y2)
            {
                y1 -= extra_y / 2;
                y2 += extra_y / 2;
            }
            else if (extra_y / 2 > avail_y1)
            {
                y1 = bounds.top;
                y2 = y1 + crop_y;
            }
            else
            {
                y2 = bounds.bottom;
                y1 = y2 - crop_y;
            }
        }
    }

    public RectF getCropBounds()
    {
        return new RectF(x1, y1, x2, y2);
    }
}
