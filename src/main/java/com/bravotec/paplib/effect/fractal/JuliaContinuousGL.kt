/*
 * Defines the "Julia B" fractal effect, which renders through MandelbrotContinuousGL over the
 * model's preFilter. The init block binds seven parameter names to the filter itself and then maps
 * gestures per delegation mode. Window and ScaleAndPanShape both drive a 4D translation over
 * position, offset, scale, angle and transition. Offset mode moves and scales only the texture
 * coordinates.
 */
package com.bravotec.paplib.effect.fractal

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.effect.delegation.Delegation4DTranslation
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.fractal.MandelbrotContinuousGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class JuliaContinuousGL(model: Model) : DynamicEffectType(
        "Julia B",
        { createFilter(model) },
        *arrayOf(Parameters.COUNT_1_10000, Parameters.INTENSITY_RELATIVE,
        Parameters.POWER, Parameters.JULIANESS, Parameters.MODEL_ANGLE, Parameters.PERSPECTIVE, Parameters.ASPECT_RATIO,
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

        // This mapping matches the Window one except for its final argument, which is π/2 here
        // instead of 0.
        addTranslation(FragmentMain.DelegationMode.ScaleAndPanShape,
                Delegation4DTranslation(
                        "model_x", "model_y",
                        "offset_x", "offset_y", true,
                        "model_scale", "model_angle", "transition",
                        Math.PI.toFloat() / 200, Math.PI.toFloat() / 2))

        // Offset mode touches only the tex_ fields and leaves the model_ and offset_ values to the
        // other two modes.
        addTranslation(FragmentMain.DelegationMode.Offset, "tex_x", "tex_y", true, "tex_scale")

        // Each mode's scaling entry names the same scale field that its translation for that mode
        // uses.
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"), true)
        addScaling(FragmentMain.DelegationMode.Offset, arrayOf("tex_scale"), true)
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}

private fun createFilter(model: Model): Filter {
    return MandelbrotContinuousGL.create(model.preFilter, 20, 2.0f, -0.8f, 0.156f, 2.0f, 100.0f)
}
