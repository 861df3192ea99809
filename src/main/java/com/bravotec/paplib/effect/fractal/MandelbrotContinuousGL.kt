/*
 * Sets up the continuous-colouring Mandelbrot effect. The lambda calls this file's createFilter.
 * Init binds six keys, registers the shared window, shape and offset delegations, and ends with
 * setPro(). Unlike the smooth variant, it lists no OFFSET1D descriptor and binds no "offset" or
 * "color" key.
 */
package com.bravotec.paplib.effect.fractal

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.effect.delegation.Delegation4DTranslation
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * Mandelbrot set with continuous (banding-free) iteration colouring; julianess 0 keeps it a plain
 * Mandelbrot set.
 */
class MandelbrotContinuousGL(model: Model) : DynamicEffectType(
        "Mandelbrot B",
        { createFilter(model) },
        Parameters.COUNT_1_10000, Parameters.INTENSITY_RELATIVE, Parameters.POWER, Parameters.JULIANESS, Parameters.MODEL_ANGLE, Parameters.PERSPECTIVE, Parameters.ASPECT_RATIO,
        "moveAndScale", "moveAndScaleShape", "offset") {

    init {
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "intensity", "this")
        // Both Delegation4DTranslation calls below also name the "transition" key bound here.
        applySetRefAction(model, "transition", "this")
        applySetRefAction(model, "power", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "count", "this")

        // Same delegation as MandelbrotGL: a window drag moves the model centre, a shape drag
        // moves the offset point, and the offset mode pans the texture.
        addTranslation(FragmentMain.DelegationMode.Window,
                Delegation4DTranslation(
                        "model_x", "model_y",
                        "offset_x", "offset_y", true,
                        "model_scale", "model_angle", "transition",
                        Math.PI.toFloat() / 200, 0f))

        // These arguments match the window call except the last: π/2 here instead of 0.
        addTranslation(FragmentMain.DelegationMode.ScaleAndPanShape,
                Delegation4DTranslation(
                        "model_x", "model_y",
                        "offset_x", "offset_y", true,
                        "model_scale", "model_angle", "transition",
                        Math.PI.toFloat() / 200, Math.PI.toFloat() / 2))

        // The texture translation and the Offset scaling share tex_scale, so zooming in offset
        // mode never changes model_scale.
        addTranslation(FragmentMain.DelegationMode.Offset, "tex_x", "tex_y", true, "tex_scale")

        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"), true)
        addScaling(FragmentMain.DelegationMode.Offset, arrayOf("tex_scale"), true)
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        addChecked("moveAndScale")

        setPro()
    }
}

/**
 * The filter is named by its full package because the bare name means this effect class. Its
 * create call takes one 20 before 2.0f, where the smooth filters take two.
 */
private fun createFilter(model: Model): Filter {
    // 20 iterations, centred at (-0.25, 0) like MandelbrotGL, power 2, julianess 0.
    return com.bravotec.paplib.filter.fractal.MandelbrotContinuousGL.create(model.preFilter, 20, 2.0f, -0.25f, 0.0f, 2.0f, 0.0f)
}
