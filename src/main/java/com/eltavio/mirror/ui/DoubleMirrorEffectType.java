/*
 * Uses the default effect handling for a given filter and only changes which filter gestures act
 * on. getDelegationFilters ignores the mode and always returns the model's first double-mirror
 * filter.
 */
package com.eltavio.mirror.ui;

import android.view.View;

import com.bravotec.paplib.effect.DefaultEffectType;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.ui.FragmentMain.DelegationMode;

class DoubleMirrorEffectType extends DefaultEffectType {

	final FragmentMirror fragmentMirror;

	DoubleMirrorEffectType(FragmentMirror mirror, String effectTypeName, Filter func, View... addedOutViews) {
		super(effectTypeName, func, addedOutViews);
		this.fragmentMirror = mirror;
	}
	
	
	@Override
	public Filter[] getDelegationFilters(DelegationMode mode){
		return new Filter[]{
			fragmentMirror.mirrorModel.doubleMirrorFirstFilter,
		};
	}

}
