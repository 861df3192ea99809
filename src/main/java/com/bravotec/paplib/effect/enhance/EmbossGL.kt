/*
 * Defines the "Emboss" effect with the same graph as Dark Edges. LocalDiffBlendGL blends a blurred
 * copy of preFilter against the original, and the blur size and blend argument both derive from
 * one radius node exposed under the name "radius".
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

class EmbossGL(model: Model) : DynamicEffectType(
        "Emboss",
        { createFilter(model) },
        *arrayOf(Parameters.INTENSITY, Parameters.RADIUS, Parameters.ANGLE_PRO)) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "radius", "radius")
    }
}

/**
 * Kotlin scopes private top-level functions to their file, so this createFilter does not clash
 * with the one in DarkContourGL.kt in the same package.
 */
private fun createFilter(model: Model): Filter {

    val intRadius = FloatIdentity.create("radius", Constant(10f))
    val gaussRadius = Polynomial.create("radius", intRadius, 0f, 0.04f)
    val intensity = Polynomial.create("radius", intRadius, 0f, 0.0005f)
    val blurred = GaussianBlurTwoPass3.create(model.preFilter, 10f)
    blurred.setArg("radius", gaussRadius)
    // Only the second and third numeric arguments differ from Dark Edges: 1 and 0 here, against 0
    // and -1 there.
    val contour = LocalDiffBlendGL.create(model.preFilter, blurred, 1f, 1f, 0f, 50f, 0f, Math.PI.toFloat() / 4)
    contour.setArg("radius", intensity)
    contour.addRef("radius", intRadius)
    return contour
}
