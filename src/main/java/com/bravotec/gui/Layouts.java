/*
 * Static helpers make full-width RelativeLayout parameters of a fixed pixel height with one
 * placement rule, then add the view.
 */
package com.bravotec.gui;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Places views built in code into a RelativeLayout, across its whole width.
 */
public class Layouts {

	/**
	 * Adds view right above anchor (a child of parent, with an id), height pixels high.
	 */
	public static void above(RelativeLayout parent, View anchor, View view, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		// Stacking works in steps: add the bottom view with bottom(), then pass it as the anchor
		// to above() for the next one.
		params.addRule(RelativeLayout.ABOVE, anchor.getId());
		parent.addView(view, params);
	}

	/**
	 * Adds view at the bottom of parent, height pixels high.
	 */
	public static void bottom(RelativeLayout parent, View view, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		parent.addView(view, params);
	}
}
