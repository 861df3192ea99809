/*
 * Sets up the "Quicksilver" effect on the general DisplacementMapGL filter, created from
 * model.preFilter with the single value 75f. Init binds phase, source and intensity, registers
 * window moving and scaling, and marks the effect with setPro().
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.distort.DisplacementMapGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class QuickSilverGL(model: Model) : DynamicEffectType("Quicksilver",
    { DisplacementMapGL.create(model.preFilter, 75f) },
    *arrayOf(
        Utils.INTENSITY,
        Utils.DISPLACEMENT_FIELD,
        Utils.ANGLE,
        "moveAndScale"
    )
) {
    init {
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        // Translation and scaling take the same extra true and "model_scale" arguments as in
        // MultiWhirlGL.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")
        setPro()
    }
}
