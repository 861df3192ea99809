/*
 * Registers the Dual Plane effect, which is Background3DGL in its DOUBLE_PLANE mode over
 * model.preFilter. Unlike the object-based 3D types, it sets up no shape mode. Only ModelRotation
 * and Window gestures are mapped, and both of their pinches change view_scale. The filter comes
 * from the companion's create, and getPreviewFilter poses a copy at a fixed angle and zoom.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.paplib.filter.perspective.Background3DGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * The picture on a floor and a ceiling plane (the DOUBLE_PLANE mode of Background3DGL).
 */
class DualPlaneGL(model: Model) : DynamicEffectType("Dual Plane", {
    create(model)
},
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "modelRotation"
) {
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // Rotation drags turn the object, shape drags move it and window drags pan the view, as in
        // the other 3D types.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        // With no model_scale key mapped, pinching in rotation mode zooms the view. It edits the
        // same view_scale as the window pinch two lines down.
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("view_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")
    }

    // The preview copies the filter with a fixed tilt and zoom, leaving the live filter as it is.
    override fun getPreviewFilter(): Filter = filter.copy().apply {
        setArg("rotation_x", 0.1f)
        setArg("rotation_y", -0.4f)
        setArg("view_scale", 2.1f)
    }

    companion object {
        /**
         * create is kept in the companion so the lambda handed to the superclass constructor can
         * call it before the instance exists.
         */
        private fun create(model: Model): Filter =
            Background3DGL.create(model.preFilter, Constants.DOUBLE_PLANE, 0.0f, 0.0f, 1.0f)
    }
}
