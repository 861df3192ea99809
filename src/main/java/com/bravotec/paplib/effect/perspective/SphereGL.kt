/*
 * Defines the "Sphere 3D" effect type over a SphereGL filter from the filter.perspective package,
 * built from model.preFilter. The init block maps argument keys, binds the three gesture modes to
 * their argument names and checks "moveAndScaleShape". Of the effects in this package, this is the
 * only one whose init does not call setPro. The preview copy gets fixed rotation and view_scale
 * values.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class SphereGL(model: Model) : DynamicEffectType("Sphere 3D", {
    create(model)
}, *arrayOf(
    Parameters.INTENSITY,
    Parameters.REFLECTIVITY,
    Parameters.BACKGROUND_MODE,
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    Parameters.OBJECT_COLOR,
    Parameters.GLOW_COLOR,
    Parameters.BACKGROUND_COLOR,
    "moveAndScale",
    "moveAndScaleShape",
    "modelRotation"
)) {
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "reflectivity", "this")
        applySetRefAction(model, "background", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "color", "this")
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // With shape move-and-scale checked, gestures start on "model_x", "model_y" and
        // "model_scale".
        addChecked("moveAndScaleShape")
    }

    override fun getPreviewFilter() = filter.copy().apply {
        setArg("rotation_x", 0.1f)
        setArg("rotation_y", -0.4f)
        setArg("view_scale", 2.1f)
    }

    companion object {
        /**
         * Fully qualified because the filter class shares this effect's simple name.
         */
        private fun create(model: Model) = com.bravotec.paplib.filter.perspective.SphereGL.create(
            model.preFilter, 0.0f, 0.0f, 1.0f
        )
    }
}
