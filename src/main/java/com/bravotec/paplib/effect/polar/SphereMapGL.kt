/*
 * Registers the Sphere effect type, whose lambda builds the polar SphereMapGL filter straight from
 * the model's preFilter, with no helper function. applySetRefAction with target "this" links only
 * count and aspect_ratio. The six drag and pinch bindings match TorusMap's: rotation_x/rotation_y
 * and model_x/model_y translations, model_scale pinched in two modes, and view_x/view_y panned at
 * view_scale.
 */
package com.bravotec.paplib.effect.polar

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * The picture mapped onto a sphere seen from outside (filter.polar.SphereMapGL); a rotation drag
 * turns the sphere. The perspective package has a SphereMapGL of its own, built on Background3DGL.
 */
class SphereMapGL(model: Model) : DynamicEffectType(
    "Sphere",
    { com.bravotec.paplib.filter.polar.SphereMapGL.create(model.preFilter, 0.0f, 0.0f, 1.0f) },
    Parameters.COUNT_1_10,
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "moveAndScaleShape",
    "modelRotation"
) {
    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // Here modelRotation is the checked mode, where TorusMap checks moveAndScaleShape.
        addChecked("modelRotation")
    }
}
