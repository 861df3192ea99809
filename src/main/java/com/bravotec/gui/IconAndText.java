/*
 * Lays out a horizontal row in which the icon and the extra label start gone and appear only once
 * setIcon or setExtraLabel is called, so a row of plain text has no empty space.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravotec.paplib.R;

/**
 * A header row: an icon on the left, a label beside it and an optional extra label on the right.
 */
public class IconAndText extends LinearLayout {

	protected ImageView icon;
	protected TextView label;
	protected TextView extraLabel;

	public IconAndText(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		int margin = getResources().getDimensionPixelSize(R.dimen.standard_margin);
		setPadding(margin, margin, margin, margin);

		icon = new ImageView(context);
		icon.setVisibility(GONE);
		int iconSize = getResources().getDimensionPixelSize(R.dimen.toolbar_size);
		LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
		// The right margin spaces the icon from the label; while the icon is gone, the
		// LinearLayout gives it and its margin no room.
		iconParams.rightMargin = margin;
		addView(icon, iconParams);

		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		// The size is given in pixels because getDimension has already converted the dimension
		// resource.
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.scaleSelectionValueTextSize));
		// A width of 0 with weight 1 gives the label all the width left over, pushing the extra
		// label to the right edge.
		addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		extraLabel = new TextView(context);
		extraLabel.setTextColor(Color.WHITE);
		extraLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.regular_text_size));
		extraLabel.setVisibility(GONE);
		addView(extraLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setLabel(String text) {
		label.setText(text);
	}

	/**
	 * Once shown, the extra label stays visible; an empty text leaves it in place but blank.
	 */
	public void setExtraLabel(String text) {
		extraLabel.setText(text);
		extraLabel.setVisibility(VISIBLE);
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
		icon.setVisibility(VISIBLE);
	}
}
