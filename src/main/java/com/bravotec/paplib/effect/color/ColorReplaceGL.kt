/*
 * Defines colour replacement with two colour parameters, tolerance and dampening; the filter is
 * built from model.preFilter whenever the lambda runs.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import android.graphics.Color
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Replaces the colours near the first colour by the second one.
 */
class ColorReplaceGL(model: Model) : DynamicEffectType(
    "Color Replace",
    { com.bravotec.paplib.filter.color.ColorReplaceGL.create(model.preFilter, Color.RED, Color.BLUE, 30f, 20f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.TOLERANCE,
    Parameters.DAMPENING
) {

    init {
        // Only one "color" key is registered for the two colour parameters, the same pattern the
        // tone effects use.
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "tolerance", "this")
        applySetRefAction(model, "dampening", "this")
    }
}
