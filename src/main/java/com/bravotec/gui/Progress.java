/*
 * Draws a ring of fixed thickness, sized to the smaller side and centred: a dark grey circle as
 * the track, then an accent arc over it.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravotec.paplib.R;

/**
 * Round progress indicator: a ring that fills clockwise from the top as the progress goes from 0
 * to 1. The progress may be set from any thread.
 */
public class Progress extends View {

	protected float progress = 0;
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected RectF oval = new RectF();

	public Progress(Context context) {
		super(context);
	}

	public Progress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Progress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setProgress(float progress) {
		// The value is stored as given; onDraw clamps it to the range 0 to 1, so 1.5 draws a full
		// ring and -1 draws none.
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred size is a 48 dp square, which resolveSize keeps unless the parent's spec
		// is exact or smaller.
		int size = Math.round(AndroidUtils.dpToPixels(getContext(), 48));
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	public void onDraw(Canvas canvas) {
		float thickness = AndroidUtils.dpToPixels(getContext(), 4);
		float size = Math.min(getWidth(), getHeight());
		// The oval is inset by one stroke thickness, enough to keep the half of the stroke outside
		// the path inside the view. Example: a 48 px square with a 4 px thickness gives an oval
		// from 4 to 44.
		oval.set(thickness, thickness, size - thickness, size - thickness);
		oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(thickness);
		paint.setColor(Color.DKGRAY);
		canvas.drawOval(oval, paint);
		paint.setColor(getResources().getColor(R.color.colorAccent));
		// -90 degrees points straight up; a progress of 0.25 sweeps 90 degrees clockwise, to three
		// o'clock.
		canvas.drawArc(oval, -90, 360 * Math.max(0, Math.min(progress, 1)), false, paint);
	}
}
