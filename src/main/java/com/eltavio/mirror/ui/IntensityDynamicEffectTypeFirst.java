/*
 * Gives a generated filter two renderings. The final one is upscaled through
 * ScaledImage.createMaxRoundUpscale. The preview runs the same filter with intensity fixed to 25.
 * Both start from getFilter, which comes from the DynamicEffectType base.
 */
package com.eltavio.mirror.ui;

import android.view.View;

import com.bravotec.paplib.effect.DynamicEffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.Filters;
import com.bravotec.paplib.filter.ScaledImage;
import com.bravotec.util.Generator;

import java.util.HashMap;
import java.util.Map;

class IntensityDynamicEffectTypeFirst extends DynamicEffectType {
	final FragmentMirror fragmentMirror;

	IntensityDynamicEffectTypeFirst(FragmentMirror mirror, String kind,
			Generator filterFactory, View[] addedViews, String... implementations) {
		super(kind, filterFactory, addedViews, implementations);
		this.fragmentMirror = mirror;
	}
	
	@Override
	public Filter getFinalizedFilter(){
		// The final result is the current filter passed through the upscaling helper.
		return ScaledImage.createMaxRoundUpscale(getFilter());
	}
	
	@Override
	public Filter getPreviewFilter(){
		Filter filter = getFilter();
		// With no current filter there is no preview.
		if(filter == null) return null;
		// A one-entry map sends only intensity to copyAndChangeArgs, so every other argument keeps
		// its value.
		HashMap<String,Filter> args = new HashMap<String,Filter>();
		args.put("intensity", new Constant(25f));
		return Filters.copyAndChangeArgs(filter, args);
	}

}
