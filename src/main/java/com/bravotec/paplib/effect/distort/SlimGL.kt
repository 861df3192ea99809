/*
 * Sets up the "Slim" distortion, whose factory passes fixed start values that include a negative
 * one, -30f. Init binds phase, intensity and dampening, then registers window moving and scaling.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class SlimGL(model: Model) : DynamicEffectType(
    "Slim",
    { com.bravotec.paplib.filter.distort.SlimGL.create(model.preFilter, 0f, 0f, 0.75f, -30f, 20f) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        Utils.MODEL_ANGLE,
        "moveAndScale"
    )
) {
    init {
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        // This is the same Window-mode translation and scaling as in GlobeGL, with no extra flags.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
