/*
 * Defines the "Position" glitch effect, a LocusEffectType that also receives the fragment and
 * wraps a BlockCorrupt4 filter over the model's preFilter. The init block binds nine parameter
 * names to the filter itself. It also gives Window mode a two-axis translation of the model
 * position plus scaling of model_scale.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.LocusEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class BlockCorrupt4(model: Model, fragment: FragmentMain) : LocusEffectType(
        model, fragment,
        "Position",
        { createFilter(model) },
        Parameters.INTENSITY_RELATIVE, Parameters.COUNT_1_100, Parameters.RANDOMSEED, Parameters.LOCUS_MODE_WITH_CD, "moveAndScale", "moveAndScaleLocus") {

    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "variability", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "distortion", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "radius", "this")
        applySetRefAction(model, "perturbation", "this")

        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y")

        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"))

        addChecked("moveAndScale")
    }
}

private fun createFilter(model: Model): Filter {
    // The name is fully qualified because this file's effect class is also named BlockCorrupt4.
    return com.bravotec.paplib.filter.glitch.BlockCorrupt4.create(model.preFilter, 10, 5f, 30f, 0.25f, 0f, 100f, 100f)
}
