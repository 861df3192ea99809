/*
 * Wraps a horizontal LinearLayout of square buttons in a HorizontalScrollView inside a
 * FrameLayout. The factory methods only build ToolbarToggleButtons; the caller places them with
 * add(), and addSeparator() puts dividers between them in order. A selector button carries an
 * extra action under the key "selector", made by showWhileChecked. That action asks viewManager,
 * read when it runs, to show or hide the selector, and sets visibility directly while no manager
 * is set. Hiding the toolbar with GONE, or calling the static uncheck, runs that action with
 * false, so a selector never stays open for an unchecked button.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravotec.paplib.R;

/**
 * A strip of buttons, toolbar_size high, that scrolls sideways when they do not fit. Selector
 * buttons show their selector while checked and hide it when unchecked, through the view manager
 * once one is set.
 */
public class Toolbar extends FrameLayout {

	protected HorizontalScrollView scrollView;
	protected LinearLayout buttons;
	protected ViewManager viewManager;
	protected int buttonSize;

	public Toolbar(Context context) {
		super(context);
		// the id lets the view manager and RelativeLayout rules tell the toolbar apart
		setId(AndroidUtils.getUniqueId());
		setBackgroundColor(getResources().getColor(R.color.screen_dark));
		buttonSize = getResources().getDimensionPixelSize(R.dimen.toolbar_size);

		scrollView = new HorizontalScrollView(context);
		buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// The inner strip is as wide as its content, so it can grow past the toolbar's width and
		// scroll.
		scrollView.addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public HorizontalScrollView getScrollView() {
		return scrollView;
	}

	/**
	 * Shows the scroll bar and faded edges that tell the strip scrolls.
	 */
	public void setShowScrollHint(boolean show) {
		scrollView.setHorizontalScrollBarEnabled(show);
		scrollView.setHorizontalFadingEdgeEnabled(show);
	}

	public void setViewManager(ViewManager viewManager) {
		this.viewManager = viewManager;
	}

	public void addToBottomOfRelativeLayout(RelativeLayout parent) {
		addToBottomOfRelativeLayout(parent, 0);
	}

	/**
	 * Adds the toolbar across the bottom of parent, bottomMargin pixels above its edge.
	 */
	public void addToBottomOfRelativeLayout(RelativeLayout parent, int bottomMargin) {
		// The height is buttonSize, the toolbar_size dimension, so the strip fits one row of
		// square buttons.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = bottomMargin;
		parent.addView(this, params);
	}

	public ToolbarToggleButton newToggleButton(int resId, ToggleAction action) {
		ToolbarToggleButton button = new ToolbarToggleButton(getContext());
		button.icon = BitmapFactory.decodeResource(getResources(), resId);
		button.setToggleAction(action);
		return button;
	}

	public ToolbarToggleButton newToggleSelector(int resId, View selector) {
		// The main action is null; only the extra action under "selector" reacts to the toggle.
		ToolbarToggleButton button = newToggleButton(resId, null);
		button.setExtraToggleAction("selector", showWhileChecked(selector));
		return button;
	}

	/**
	 * The button shows a color (setColor) instead of an icon.
	 */
	public ToolbarToggleColorButton newToggleColorSelector(View selector) {
		ToolbarToggleColorButton button = new ToolbarToggleColorButton(getContext());
		button.setExtraToggleAction("selector", showWhileChecked(selector));
		return button;
	}

	/**
	 * A toolbar that goes takes the selectors of its checked buttons with it.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The loop runs only for GONE; INVISIBLE keeps buttons checked and selectors shown. Only
		// buttons that carry a "selector" extra are unchecked.
		for (int i = 0; visibility == GONE && i < buttons.getChildCount(); i++) {
			View view = buttons.getChildAt(i);
			if (view instanceof ToolbarToggleButton && ((ToolbarToggleButton) view).extraToggleActions.containsKey("selector")) {
				uncheck((ToolbarToggleButton) view);
			}
		}
	}

	/**
	 * Unchecks the button and hides its selector, also when a view manager's toggle action does it,
	 * which runs no extras of the buttons that change inside it.
	 */
	public static void uncheck(CompoundButton button) {
		button.setChecked(false);
		// A plain CompoundButton, or a toolbar button with no "selector" extra, is only unchecked.
		ToggleAction selector = button instanceof ToolbarToggleButton ? ((ToolbarToggleButton) button).extraToggleActions.get("selector") : null;
		if (selector != null) {
			selector.run(button, false);
		}
	}

	protected ToggleAction showWhileChecked(final View selector) {
		return new ToggleAction() {
			@Override
			public void run(View v, boolean state) {
				// viewManager is read each time the action runs, not when it is built, so
				// setViewManager also covers buttons made earlier.
				if (viewManager == null) {
					selector.setVisibility(state ? VISIBLE : GONE);
				} else if (state) {
					viewManager.show(selector);
				} else {
					viewManager.hide(selector);
				}
			}
		};
	}

	public void add(View view) {
		// Every view added becomes a buttonSize square; once the squares pass the toolbar's width,
		// the strip scrolls.
		buttons.addView(view, new LinearLayout.LayoutParams(buttonSize, buttonSize));
	}

	/**
	 * A thin upright line between groups of buttons.
	 */
	public void addSeparator() {
		View separator = new View(getContext());
		separator.setBackgroundColor(Color.GRAY);
		int margin = getResources().getDimensionPixelSize(R.dimen.standard_margin);
		// The separator is 1 dp wide and buttonSize minus two margins high, centred. Example: with
		// a 48 px toolbar and an 8 px margin it is 32 px tall, with 8 px of space on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(AndroidUtils.dpToPixels(getContext(), 1)), buttonSize - 2 * margin);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(margin, 0, margin, 0);
		buttons.addView(separator, params);
	}
}
