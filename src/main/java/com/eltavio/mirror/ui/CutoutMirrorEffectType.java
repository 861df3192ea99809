/*
 * Makes the cutout mirror the model's active effect and maps three gesture modes onto the filter's
 * arguments. apply wires the shared filter into the result chain and points both the flip and
 * shadow references at it. getFilter hands out a copy with the type set, and gestures always act
 * on the shared filter.
 */
package com.eltavio.mirror.ui;

import android.view.View;

import com.eltavio.mirror.model.MirrorModel;
import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.FragmentMain.DelegationMode;

class CutoutMirrorEffectType extends EffectType {

	final FragmentMirror fragmentMirror;
	final String type;

	CutoutMirrorEffectType(FragmentMirror mirror, String effectTypeName, View[] addedOutViews, String type) {
		super(effectTypeName, addedOutViews);
		this.fragmentMirror = mirror;
		this.type = type;
		
		addChecked(fragmentMirror.moveAndScaleShapeButton);
		// Each of the two panes gets its own offset and scale through modes 1 and 2, while shape
		// gestures move the shape offset and resize it.
		addTranslation(DelegationMode.ScaleAndPan1, "x1", "y1");
		addTranslation(DelegationMode.ScaleAndPan2, "x2", "y2");
		addTranslation(DelegationMode.ScaleAndPanShape, "offset_x", "offset_y");
		addScaling    (DelegationMode.ScaleAndPan1, "scale1");
		addScaling	 (DelegationMode.ScaleAndPan2, "scale2");
		addScaling	 (DelegationMode.ScaleAndPanShape, "size");

	}
	
	

	@Override
	public void apply(Model model, int level) {
		MirrorModel mirrorModel = (MirrorModel) model;
		mirrorModel.resultFilter.setArg("source", mirrorModel.getFilterWithAreaOfEffect(mirrorModel.cutoutMirrorFilter), Filter.PRIORITY_0);		
		mirrorModel.cutoutMirrorFilter.setArg("type",new Constant(type));
		// Unlike the concentric type, this effect also points the flip reference at its filter,
		// not only the shadow reference.
		fragmentMirror.getModel().flipRef.setRef(mirrorModel.cutoutMirrorFilter);
		fragmentMirror.getModel().shadowRef.setRef(mirrorModel.cutoutMirrorFilter);
	}
	
	@Override
	public Filter[] getDelegationFilters(DelegationMode mode){
		return new Filter[]{
			fragmentMirror.mirrorModel.cutoutMirrorFilter,
		};
	}
	
	@Override
	public Filter getFilter(){
		// Setting type on the copy leaves the shared instance used by apply untouched.
		Filter f = fragmentMirror.mirrorModel.cutoutMirrorFilter.copy();
		f.setArg("type", new Constant(type));
		return f;
	}
	

}
