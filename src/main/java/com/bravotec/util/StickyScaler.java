package com.bravotec.util;

import java.util.ArrayList;

public class StickyScaler {

  public static final String TAG = StickyScaler.class.toString();
	protected float currentScale = 1.0f;
	protected float minScale = 1.0f;
	protected float maxScale = 100.0f;
	protected float stepScale = 0.0f;
	protected float stickiness = 1.5f;
	protected ArrayList<Float> scaleSteps = new ArrayList<Float>();

	public StickyScaler() {
	}
	
	public StickyScaler(float min, float max) {
		minScale = min;
		maxScale = max;
	}
	
	public void setScale(float s) {
		currentScale = s;
	}
	
	public float getScale() {
		return currentScale;
	}
	
	public void setMinScale(float s) {
		minScale = s;
		if (currentScale < minScale) {
			currentScale = minScale;
		}
	}
	
	public void setMaxScale(float s) {
		maxScale = s;
		if (currentScale > maxScale) {
			currentScale = maxScale;
		}
	}
	
	public void clearScaleSteps() {
		scaleSteps.clear();
	}
	
	public void addScaleStep(float s) {
		scaleSteps.add(s);
	}
	
	/**
	 * Adds an integer scale step for every integer that is in the [min,max] range.
	 * One exception, the step that equals max or min are not added.
	 */
	public void addIntegerScaleSteps() {
		// Integer bounds are compared with the float min and max, so with min 1.0 and max 4.5 the
		// steps are 2, 3 and 4.
		for (int i = (int) Math.ceil(minScale); i <= (int) Math.floor(maxScale); i++) {
			if (i != minScale && i != maxScale) {
				addScaleStep(i);
			}
		}
	}
	
	public void setStickiness(float s) {
		stickiness = s;
	}
	
	/**
	 * Multiplies the current scale by df. When this crosses a scale step, the scale sticks to the step
	 * while the scale factors are accumulated in stepScale; the step is only passed once the accumulated
	 * factor exceeds stickiness (zooming in) or falls below 1/stickiness (zooming out).
	 * The result is clamped to [minScale, maxScale].
	 */
	public void updateCurrentScale(float df) {
		// The step scan compares against the scale before this update, so a step counts as crossed
		// only when currentScale and newScale lie on opposite sides of it (or currentScale sits on
		// it).
		float newScale = currentScale * df;
		boolean hitAScaleStep = false;
		// A NaN accumulator, e.g. from a NaN df, is reset to 0 and no steps are checked on that
		// call, so the plain product is applied below.
		if (Float.isNaN(stepScale)) {
			stepScale = 0;
		}
		else {
			for (float s : scaleSteps) {
				if (newScale < s && currentScale >= s) {
					//hit the pole state
					hitAScaleStep = true;
					// 0 means no step is being held; the first crossing starts the accumulated
					// factor at 1 before multiplying in df.
					if (stepScale == 0) {
						stepScale = 1;
					}
					stepScale *= df;
					// With stickiness 1.5 the scale is released going down once the product of
					// factors drops below about 0.667, e.g. 0.9 * 0.8 * 0.9 = 0.648.
					if (stepScale < 1/stickiness) {
						currentScale = newScale;
						stepScale = 0;
					}
					else {
						currentScale = s;
					}
          Log.d(TAG, ">>>>>>>>>>> Scale step at "+s+" currentScale = "+currentScale+" stepScale="+stepScale+" scaleFactor="+df);
				}
				else if (newScale > s && currentScale <= s) {
					//hit the pole state
					hitAScaleStep = true;
					if (stepScale == 0) {
						stepScale = 1;
					}
					stepScale *= df;
					// Going up it is released once the product exceeds stickiness, e.g. 1.2 * 1.3
					// = 1.56 > 1.5.
					if (stepScale > stickiness) {
						currentScale = newScale;
						stepScale = 0;
					}
					else {
						currentScale = s;
					}
          Log.d(TAG, "<<<<<<<<<<<<< Scale step at "+s+" currentScale = "+currentScale+" stepScale="+stepScale+" scaleFactor="+df);
				}
			}
		}
		
		if (!hitAScaleStep) {
			currentScale = newScale;
		}
		
		// Clamping is applied last, so a held step outside [minScale, maxScale] still ends up
		// clamped.
		currentScale = Math.max(minScale, Math.min(maxScale, currentScale));		
	}
}
