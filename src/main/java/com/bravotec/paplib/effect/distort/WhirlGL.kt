/*
 * Defines the "Whirl" distortion effect. The base class gets the label, a lambda that builds the
 * whirl filter over the model's preFilter, and the UI parameters. The init block then wires those
 * parameter names and the Window-mode gestures.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class WhirlGL(model: Model) : DynamicEffectType(
        "Whirl",
        { createFilter(model) },
        *arrayOf(Parameters.INTENSITY_RELATIVE, Parameters.BALANCE, Parameters.SHADOWS, "moveAndScale")) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "balance", "this")
        applySetRefAction(model, "shadows", "this")
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }

}

private fun createFilter(model: Model): Filter {
    // The fully qualified name is required because the effect class declared in this file is also
    // called WhirlGL.
    return com.bravotec.paplib.filter.distort.WhirlGL.create(model.preFilter, 0.0f, 0.0f, 0.75f, 10.0f, 0.0f)
}
