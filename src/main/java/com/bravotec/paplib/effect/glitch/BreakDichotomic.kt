/*
 * Defines the "Patchwork Break" glitch effect, a LocusEffectType over a BreakDichotomic filter on
 * the model's preFilter. Unlike the Window-based effects, its translation and scaling are wired
 * only to the ScaleAndPanShape mode. The key it marks with addChecked is moveAndScaleShape, which
 * matches that mode.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.LocusEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class BreakDichotomic(model: Model, fragment: FragmentMain) : LocusEffectType(
        model, fragment,
        "Patchwork Break",
        { createFilter(model) },
        Parameters.MODE_0_10,
        if (model.settings.hasDev()) Parameters.COUNT_1_100 else Parameters.COUNT_1_10_PRO,
        if (model.settings.hasFull()) Parameters.INTENSITY_RELATIVE else Parameters.INTENSITY,
        Parameters.RANDOMSEED, Parameters.REGULARITY, Parameters.THICKNESS, Parameters.COLOR1A_PRO,
        Parameters.LOCUS_MODE_WITH_CD, "moveAndScaleLocus", "moveAndScaleShape") {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "mode", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "regularity", "this")

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")

        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), false)
        addChecked("moveAndScaleShape")
    }
}

private fun createFilter(model: Model): Filter {
    // The name is qualified because this file's effect class shares the simple name
    // BreakDichotomic.
    return com.bravotec.paplib.filter.glitch.BreakDichotomic.create(model.preFilter, 40.0f, 0.06666667f, 0.0f, 0.0f)
}
