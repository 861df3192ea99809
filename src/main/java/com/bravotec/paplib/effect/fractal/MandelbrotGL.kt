/*
 * Defines the "Mandelbrot A" fractal effect over the model's preFilter, built by the filter-side
 * MandelbrotGL. Its init block matches Julia B's: the same seven names are bound to the filter,
 * with the same Window, ScaleAndPanShape and Offset mappings and scalings, and a setPro call at
 * the end. Its parameter list adds OFFSET1D and leaves out INTENSITY_RELATIVE.
 */
package com.bravotec.paplib.effect.fractal

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.effect.delegation.Delegation4DTranslation
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class MandelbrotGL(model: Model) : DynamicEffectType(
        "Mandelbrot A",
        { createFilter(model) },
        *arrayOf(Parameters.COUNT_1_10000,
        Parameters.POWER, Parameters.JULIANESS, Parameters.OFFSET1D, Parameters.MODEL_ANGLE, Parameters.PERSPECTIVE, Parameters.ASPECT_RATIO,
        "moveAndScale", "moveAndScaleShape", "offset")) {

    init {
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "transition", "this")
        applySetRefAction(model, "offset", "this")
        applySetRefAction(model, "power", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "count", "this")

        addTranslation(FragmentMain.DelegationMode.Window,
                Delegation4DTranslation(
                        "model_x", "model_y",
                        "offset_x", "offset_y", true,
                        "model_scale", "model_angle", "transition",
                        Math.PI.toFloat() / 200, 0f))

        // This mapping differs from the Window one only in its final argument, π/2 rather than 0.
        addTranslation(FragmentMain.DelegationMode.ScaleAndPanShape,
                Delegation4DTranslation(
                        "model_x", "model_y",
                        "offset_x", "offset_y", true,
                        "model_scale", "model_angle", "transition",
                        Math.PI.toFloat() / 200, Math.PI.toFloat() / 2))

        addTranslation(FragmentMain.DelegationMode.Offset, "tex_x", "tex_y", true, "tex_scale")

        // As in Julia B, each mode's scaling names the scale field that its translation moves.
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"), true)
        addScaling(FragmentMain.DelegationMode.Offset, arrayOf("tex_scale"), true)
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        addChecked("moveAndScale")

        setPro()
    }
}

private fun createFilter(model: Model): Filter {
    // The name is qualified because the effect class in this file has the same simple name,
    // MandelbrotGL.
    return com.bravotec.paplib.filter.fractal.MandelbrotGL.create(model.preFilter, 20, 20, 2.0f, -0.25f, 0.0f, 2.0f, 0.0f, 0.0f)
}
