/*
 * Makes gestures act on the input of the generated filter rather than on the filter itself.
 * getDelegationFilters reads the current filter's source argument and returns it as the only
 * target for every mode.
 */
package com.eltavio.mirror.ui;

import android.view.View;

import com.bravotec.paplib.effect.DynamicEffectType;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.ui.FragmentMain.DelegationMode;
import com.bravotec.util.Generator;

class SourceDynamicEffectType extends DynamicEffectType {

	final FragmentMirror fragmentMirror;

	SourceDynamicEffectType(FragmentMirror mirror, String kind,
			Generator filterFactory, View... addedViews) {
		super(kind, filterFactory, addedViews);
		this.fragmentMirror = mirror;
	}

	@Override
	public Filter[] getDelegationFilters(DelegationMode mode){
		// getFilter is read on each call, so the target follows whichever filter is current.
		final Filter sourceDefault = getFilter().getArg("source");
		return new Filter[]{sourceDefault};
	}
	
}
