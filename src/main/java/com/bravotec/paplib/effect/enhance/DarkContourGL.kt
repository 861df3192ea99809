/*
 * Defines the "Dark Edges" effect, which uses LocalDiffBlendGL to compare the model's preFilter
 * image with a Gaussian-blurred copy of it. One shared radius node drives both the blur size and
 * the blend argument, and the init block links the UI parameters to the returned filter.
 */
package com.bravotec.paplib.effect.enhance

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.blur.GaussianBlurTwoPass3
import com.bravotec.paplib.filter.color.LocalDiffBlendGL
import com.bravotec.paplib.filter.numbers.FloatIdentity
import com.bravotec.paplib.filter.numbers.Polynomial
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

class DarkContourGL(model: Model) : DynamicEffectType(
        "Dark Edges",
        { createFilter(model) },
        *arrayOf(Parameters.INTENSITY, Parameters.RADIUS, Parameters.ANGLE_PRO)) {

    init {

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "phase", "this")
        // Unlike the two calls above, this one targets "radius", the reference that createFilter
        // adds to the returned filter, instead of "this".
        applySetRefAction(model, "radius", "radius")
    }
}

private fun createFilter(model: Model): Filter {

    // Both polynomials below read this single node, so a change of radius moves the blur size and
    // the blend strength together.
    val intRadius = FloatIdentity.create("radius", Constant(10f))
    val gaussRadius = Polynomial.create("radius", intRadius, 0f, 0.04f)
    val intensity = Polynomial.create("radius", intRadius, 0f, 0.0005f)
    val blurred = GaussianBlurTwoPass3.create(model.preFilter, 10f)
    blurred.setArg("radius", gaussRadius)
    val contour = LocalDiffBlendGL.create(model.preFilter, blurred, 1f, 0f, -1f,50f, 0f, Math.PI.toFloat() / 4)
    contour.setArg("radius", intensity)
    contour.addRef("radius", intRadius)
    return contour
}
