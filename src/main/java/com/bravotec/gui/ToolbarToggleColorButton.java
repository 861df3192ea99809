/*
 * Draws a color swatch centered on a toolbar toggle button: a tiled checker pattern, the chosen
 * color over it, a black outline, then the parent's own drawing on top. initialize prepares the
 * pattern shader and border width in every constructor, and setColor stores the color and asks for
 * a redraw with postInvalidate.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.bravotec.paplib.R;

/**
 * Toggle button that allows to display a color pane on top of it. Also has
 * checked and unchecked states.
 */
public class ToolbarToggleColorButton extends ToolbarToggleButton {

	protected int color;
	protected float borderThickness;
	protected BitmapShader patternAlphaShader;

	public ToolbarToggleColorButton(Context context) {
		super(context);
		initialize(context);
	}

	public ToolbarToggleColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public ToolbarToggleColorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	protected void initialize(Context context) {
		borderThickness = AndroidUtils.cmToPixels(context, 0.05f);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.alpha_background);
		// Repeating on both axes tiles the bitmap, so a box of any size is covered.
		patternAlphaShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	public void setColor(int color) {
		this.color = color;
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int boxSize = getResources().getDimensionPixelSize(R.dimen.color_button_box_size);
		this.paint.setStyle(Paint.Style.FILL);
		// draw the alpha pattern background
		float cx = canvas.getWidth() / 2;
		float cy = canvas.getHeight() / 2;
		// Integer division runs before the float conversion, so a box size of 25 gives 12, not
		// 12.5.
		float hbox = boxSize / 2;
		paint.setShader(patternAlphaShader);
		canvas.drawRect(cx - hbox, cy - hbox, cx + hbox, cy + hbox, paint);
		// A set shader overrides the paint color, so it must be cleared before the solid fill.
		paint.setShader(null);
		// draw the color solid
		paint.setColor(color);
		// A translucent color lets the pattern show through.
		canvas.drawRect(cx - hbox, cy - hbox, cx + hbox, cy + hbox, paint);
		// draw the border
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderThickness);
		// A stroke is centered on the rectangle edge, so shrinking by half its width keeps it
		// inside the box: half-size 12 and thickness 2 give 11, spanning 10 to 12.
		hbox -= borderThickness / 2;
		canvas.drawRect(cx - hbox, cy - hbox, cx + hbox, cy + hbox, paint);
		// draw image on top
		super.onDraw(canvas);
	}

}
