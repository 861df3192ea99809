/*
 * Sets up the "Wave" distortion from a five-argument filter factory with fixed start values,
 * including 0.025f. Init binds five values, count and phase among them, then registers window
 * moving and scaling.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class WaveGL(model: Model) : DynamicEffectType(
    "Wave",
    { com.bravotec.paplib.filter.distort.WaveGL.create(model.preFilter, 0f, 0f, 0.025f, 20f, 100f) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        Utils.REGULARITY,
        Utils.MODEL_ANGLE_NAMED_ANGLE,
        "moveAndScale"
    )
) {
    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "dampening", "this")
        // Translation and scaling take no extra flags, as in GlobeGL.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
