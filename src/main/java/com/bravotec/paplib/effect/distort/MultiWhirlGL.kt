/*
 * Sets up the effect titled "Turbulence", whose factory creates MultiWhirlGL's filter over
 * model.preFilter with six fixed floats. Init binds seven named values, the most of any effect
 * here, and then registers window moving and scaling.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class MultiWhirlGL(model: Model) : DynamicEffectType("Turbulence",
    { com.bravotec.paplib.filter.distort.MultiWhirlGL.create(model.preFilter, 50f, 50f, 4f, 0f, 100f, 100f) },
    *arrayOf(
    Utils.INTENSITY_RELATIVE,
    Utils.BALANCE,
    Utils.MODEL_ANGLE,
    Utils.REGULARITY,
    Utils.RADIUS_VARIABILITY,
    Utils.PERTURBATION,
    "moveAndScale")) {
    init {
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "variability", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "balance", "this")
        applySetRefAction(model, "radius", "this")
        applySetRefAction(model, "perturbation", "this")
        // As in MultiDistort, translation and scaling take an extra true, and translation also
        // names "model_scale".
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")
    }
}
