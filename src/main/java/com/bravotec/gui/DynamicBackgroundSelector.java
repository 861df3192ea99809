/*
 * Draws a slider in two layers: the subclass paints the bar, and onDraw then puts a marker at the
 * value's share of the range. The marker runs along the width when horizontal and up from the
 * bottom when vertical.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A NumberSelector whose bar is drawn by the subclass (drawBackground) and changes with what the
 * value stands for; a marker shows where the value sits on it.
 */
public abstract class DynamicBackgroundSelector extends NumberSelector {

    protected Paint markerPaint = new Paint();

    public DynamicBackgroundSelector(Context context) {
        super(context);
    }

    public DynamicBackgroundSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicBackgroundSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract void drawBackground(Canvas canvas);

    @Override
    public void onDraw(Canvas canvas) {
        drawBackground(canvas);

        // The ratio is 0 at min and 1 at max; when max equals min it is set to 0, so nothing is
        // divided by zero.
        float ratio = max != min ? (value - min) / (max - min) : 0;
        // t is 2 dp in pixels. The marker is 4t thick and centred on the value, and its outer t
        // forms the black edge.
        float t = AndroidUtils.dpToPixels(getContext(), 2);
        // a white bar edged in black shows on light and dark backgrounds alike
        if (orientation == Orientation.HORIZONTAL) {
            float x = getWidth() * ratio;
            drawMarker(canvas, x - 2 * t, 0, x + 2 * t, getHeight(), t);
        } else {
            float y = getHeight() * (1 - ratio);
            drawMarker(canvas, 0, y - 2 * t, getWidth(), y + 2 * t, t);
        }
    }

    /**
     * The white rectangle is inset by edge on every side, and drawing black first leaves a black
     * frame edge wide around it.
     */
    protected void drawMarker(Canvas canvas, float left, float top, float right, float bottom, float edge) {
        markerPaint.setColor(Color.BLACK);
        canvas.drawRect(left, top, right, bottom, markerPaint);
        markerPaint.setColor(Color.WHITE);
        canvas.drawRect(left + edge, top + edge, right - edge, bottom - edge, markerPaint);
    }
}
