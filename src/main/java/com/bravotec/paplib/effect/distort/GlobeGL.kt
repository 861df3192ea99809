/*
 * Sets up the "Globe" distortion: the base class gets a title, a filter factory and parameter
 * descriptors, and init binds named values and registers window moving and scaling.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

/**
 * The factory is a lambda, so model.preFilter is read each time a filter is built rather than once
 * when this object is constructed.
 */
class GlobeGL(model: Model) : DynamicEffectType(
    "Globe",
    { com.bravotec.paplib.filter.distort.GlobeGL.create(model.preFilter, 0f, 0f, 0.75f, 20f) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        Utils.PERTURBATION,
        Utils.RANDOMSEED,
        Utils.POWER,
        "moveAndScale"
    )
) {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "perturbation", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "power", "this")
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
