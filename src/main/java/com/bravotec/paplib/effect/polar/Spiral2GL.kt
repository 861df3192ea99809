/*
 * Defines the "Spiral B" dynamic effect. The base type gets a lambda that builds a polar spiral
 * filter on the model's pre-filter. The init block then wires reference actions, window and offset
 * delegations, and the offset check.
 */
package com.bravotec.paplib.effect.polar

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class Spiral2GL(model: Model): DynamicEffectType(
        "Spiral B", { createFilter(model) },
        Parameters.INTENSITY_RELATIVE, Parameters.MODEL_ANGLE, Parameters.COUNT_1_1000,
        "moveAndScale", "offset") {
    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "intensity", "this")

        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", false)
        addScaling(FragmentMain.DelegationMode.Window, "tex_scale")
        add2xTranslation(FragmentMain.DelegationMode.Offset, "tex_x", "tex_y", true, "tex_scale")
        addScaling(FragmentMain.DelegationMode.Offset, "model_scale")
        addChecked("offset")
        setPro()
    }
}

/**
 * Builds the filter from model.preFilter with fixed arguments; it runs only when the base type
 * calls the lambda, so it reads preFilter at that point.
 */
private fun createFilter(model: Model): Filter =
        com.bravotec.paplib.filter.polar.Spiral2GL.create(
                model.preFilter, 0f, 0f, 0.75f, 0f, 4f, false)
