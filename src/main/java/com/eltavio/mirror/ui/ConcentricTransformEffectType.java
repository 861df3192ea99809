/*
 * Makes the concentric transform the mirror model's active effect and tells gestures which filter
 * arguments to change. The constructor binds gestures to arguments. apply wires the model's shared
 * filter into the result chain and the shadow reference. getFilter returns a copy with the type
 * set.
 */
package com.eltavio.mirror.ui;

import android.view.View;

import com.eltavio.mirror.model.MirrorModel;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.FragmentMain.DelegationMode;

class ConcentricTransformEffectType extends EffectType {

	final FragmentMirror fragmentMirror;
	final String type;

	ConcentricTransformEffectType(FragmentMirror mirror, String effectTypeName, View[] addedOutViews, String type) {
		super(effectTypeName, addedOutViews);
		this.fragmentMirror = mirror;
		this.type = type;
		
		// Window gestures move and scale the whole output through offset_x, offset_y and scale,
		// while shape gestures move and resize the shape through x, y and size.
		addChecked(fragmentMirror.moveAndScaleShapeButton);
		addTranslation(DelegationMode.Window, "offset_x", "offset_y");
		addTranslation(DelegationMode.ScaleAndPanShape, "x", "y");
		addScaling	 (DelegationMode.Window, "scale");
		addScaling	 (DelegationMode.ScaleAndPanShape, "size");

	}
	
	

	@Override
	public void apply(Model model, int level) {
		MirrorModel mirrorModel = (MirrorModel) model;
		// The result takes the filter wrapped by the area-of-effect step, and the type is then set
		// on that same shared instance, so the wired chain uses it.
		mirrorModel.resultFilter.setArg("source", mirrorModel.getFilterWithAreaOfEffect(mirrorModel.concentricTransformFilter), Filter.PRIORITY_0);		
		mirrorModel.concentricTransformFilter.setArg("type",new Constant(type));
		fragmentMirror.getModel().shadowRef.setRef(mirrorModel.concentricTransformFilter);
	}
	
	@Override
	public Filter[] getDelegationFilters(DelegationMode mode){
		return new Filter[]{
			fragmentMirror.mirrorModel.concentricTransformFilter,
		};
	}
	
	@Override
	public Filter getFilter(){
		// Setting type on the copy leaves the shared filter unchanged.
		Filter f = fragmentMirror.mirrorModel.concentricTransformFilter.copy();
		f.setArg("type", new Constant(type));
		return f;
	}
	

}
