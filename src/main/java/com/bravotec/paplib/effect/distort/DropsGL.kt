/*
 * Defines scattered drops on the distort package's DropsGL. There is no intensity parameter;
 * distortion comes first. The filter is built from model.preFilter when the lambda runs.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Water drops scattered over the picture, each one a small lens; the drop field pans and zooms
 * with the window.
 */
class DropsGL(model: Model) : DynamicEffectType(
    "Drops",
    { com.bravotec.paplib.filter.distort.DropsGL.create(model.preFilter, 50f, 50f, 30f, 10f) },
    Parameters.DISTORTION,
    Parameters.RADIUS,
    Parameters.RADIUS_VARIABILITY,
    Parameters.REGULARITY,
    Parameters.PERTURBATION,
    Parameters.RANDOMSEED,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "distortion", "this")
        applySetRefAction(model, "radius", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "perturbation", "this")
        applySetRefAction(model, "random", "this")
        // Window translation and scaling share model_scale and both pass true, as in the other
        // grid-like effects, so the drop field follows pans and zooms.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")
    }
}
