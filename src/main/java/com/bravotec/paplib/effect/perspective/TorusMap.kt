/*
 * Registers the Torus Map effect type, whose filter the constructor's lambda builds from the
 * model's preFilter through the perspective filter of the same name. The init block calls
 * applySetRefAction with target "this" for ten named roles. It then maps each drag mode to filter
 * arguments: rotation and shape drags translate rotation_x/rotation_y and model_x/model_y, window
 * drags pan view_x/view_y, and pinches scale model_scale or view_scale.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * The view from inside a torus lined with the picture.
 */
class TorusMap(model: Model) : DynamicEffectType("Torus Map", {
    create(model)
},
    Parameters.INTENSITY,
    Parameters.REFLECTIVITY,
    Parameters.BACKGROUND_MODE,
    Parameters.BLEND,
    Parameters.RADIUS,
    Parameters.COLOR1A,
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "moveAndScaleShape",
    "modelRotation"
) {
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "reflectivity", "this")
        applySetRefAction(model, "background", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "blend", "this")
        applySetRefAction(model, "radius", "this")

        // Rotation drags turn the object, shape drags move it and window drags pan the view, as in
        // the other 3D types.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        // ModelRotation and ScaleAndPanShape both pinch model_scale, so the object keeps its size
        // when the user switches between them.
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // moveAndScaleShape, one of the mode names given to the constructor, is the one marked
        // checked.
        addChecked("moveAndScaleShape")
        setPro()
    }

    // The preview copies the filter with a fixed tilt and zoom, leaving the live filter as it is.
    override fun getPreviewFilter(): Filter = filter.copy().apply {
        setArg("rotation_x", 0.1f)
        setArg("rotation_y", -0.4f)
        setArg("view_scale", 2.1f)
    }

    companion object {
        /**
         * The full package path is needed because inside this class the plain name TorusMap means
         * the effect, not the filter.
         */
        private fun create(model: Model): Filter =
            com.bravotec.paplib.filter.perspective.TorusMap.create(model.preFilter, 0.0f, 0.0f, 1.0f)
    }
}
