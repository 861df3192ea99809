/*
 * Defines the "Unique Colorize" glitch effect, a LocusEffectType over a ColorUnique filter on the
 * model's preFilter. It gets Window-mode translation and scaling of the model position and scale,
 * and calls setPro last.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.LocusEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class ColorUnique(model: Model, fragment: FragmentMain) : LocusEffectType(
        model, fragment,
        "Unique Colorize",
        { createFilter(model) },

        Parameters.COUNT_1_100, Parameters.SCALE_X, Parameters.SCALE_Y,  // parameters specific to 'ColorUnique'

        Parameters.LOCUS_MODE_WITH_CD,  // locus control
        Parameters.COLOR_FIELD,    // which color field

        "moveAndScaleLocus", "moveAndScale") {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "mode", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "scale", "this")

        // The true flag and model_scale given here match the scaling entry below, which also
        // passes true for model_scale.
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")

        setPro()
    }
}

private fun createFilter(model: Model): Filter {
    // The name is qualified because the effect class in this file is also named ColorUnique.
    return com.bravotec.paplib.filter.glitch.ColorUnique.create(model.preFilter, 4, 0f, 1f)
}
