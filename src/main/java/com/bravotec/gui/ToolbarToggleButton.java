/*
 * Draws a toolbar toggle by hand and turns each change of its checked state into actions. All
 * three constructors end in init, which clears ToggleButton's own text and background and installs
 * a listener that calls runActionsAndExtras. That method runs toggleAction first, then every extra
 * action in the order its name was first set. onDraw reads icon, label, checked state and the pro
 * flag on every pass, so the setters only store a value and post a redraw.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.bravotec.paplib.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Toolbar button with an icon and a label under it, checked or not. A change of its checked state
 * runs its toggle action, then its extra actions (kept by name, in the order they were set). A
 * ViewManager that manages the button takes over its checked-change listener and runs them itself.
 */
public class ToolbarToggleButton extends ToggleButton {

	/**
	 * One paint is shared by every step of onDraw, so the label and bar steps set their own style
	 * and colour before drawing.
	 */
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Bitmap icon;
	protected String label;
	protected boolean showProRestriction = false;
	protected Bitmap proBitmap;
	protected ToggleAction toggleAction;
	/**
	 * Insertion order is run order; putting an action under a name already present replaces it in
	 * its old place instead of moving it to the end.
	 */
	protected LinkedHashMap<String, ToggleAction> extraToggleActions = new LinkedHashMap<String, ToggleAction>();

	public ToolbarToggleButton(Context context) {
		super(context);
		init();
	}

	public ToolbarToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ToolbarToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setId(AndroidUtils.getUniqueId());
		// the button draws itself: no text and no frame from ToggleButton
		setTextOn("");
		setTextOff("");
		setText("");
		setBackgroundColor(Color.TRANSPARENT);
		setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Fires for a tap and for any setChecked call that changes the state, and hands
				// the new state to every action.
				runActionsAndExtras(buttonView, isChecked);
			}
		});
	}

	public ToggleAction getToggleAction() {
		return toggleAction;
	}

	public void setToggleAction(ToggleAction toggleAction) {
		this.toggleAction = toggleAction;
	}

	/**
	 * Sets the extra action of this name; null removes it.
	 */
	public void setExtraToggleAction(String name, ToggleAction action) {
		if (action == null) {
			extraToggleActions.remove(name);
		} else {
			extraToggleActions.put(name, action);
		}
	}

	/**
	 * A null toggleAction is skipped and the extras still run; with no extras the loop does
	 * nothing.
	 */
	public void runActionsAndExtras(View v, boolean state) {
		if (toggleAction != null) {
			toggleAction.run(v, state);
		}
		// a copy, so that an action may set or remove extras
		for (ToggleAction action : new ArrayList<ToggleAction>(extraToggleActions.values())) {
			action.run(v, state);
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		postInvalidate();
	}

	/**
	 * Shows the pro badge on the button.
	 */
	public void setShowProRestriction(boolean showProRestriction) {
		this.showProRestriction = showProRestriction;
		// The badge is decoded only on first use and kept when the flag is turned off, so onDraw
		// finds proBitmap loaded whenever the flag was set through this method.
		if (showProRestriction && proBitmap == null) {
			proBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.access_pro);
		}
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		float labelSize = getResources().getDimension(R.dimen.selectorSubTextSize);
		float margin = AndroidUtils.dpToPixels(getContext(), 2);

		if (icon != null) {
			// the icon fills the square above the label
			float side = Math.min(width, height - labelSize - margin * 2) - margin * 2;
			float left = (width - side) / 2;
			canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()),
					new RectF(left, margin, left + side, margin + side), paint);
		}
		if (label != null) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextSize(labelSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// The baseline sits two margins above the bottom, which leaves the last margin free
			// for the checked bar.
			canvas.drawText(label, width / 2f, height - margin * 2, paint);
			paint.setTextAlign(Paint.Align.LEFT);
		}
		if (isChecked()) {
			// a bar along the bottom edge marks the checked button
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.colorAccent));
			canvas.drawRect(0, height - margin, width, height, paint);
		}
		if (showProRestriction) {
			// The badge is a square a third of the width in the top-right corner, drawn last so it
			// lies over the icon; a width of 90 gives 60 to 90 across and 0 to 30 down.
			float side = width / 3f;
			canvas.drawBitmap(proBitmap, new Rect(0, 0, proBitmap.getWidth(), proBitmap.getHeight()),
					new RectF(width - side, 0, width, side), paint);
		}
	}
}
