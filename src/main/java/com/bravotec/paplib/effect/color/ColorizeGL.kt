/*
 * Defines a one-colour tint with intensity, saturation and a colour. Each ref key is bound to the
 * filter itself, and the filter is built from model.preFilter whenever the lambda runs.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import android.graphics.Color
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Tints the picture with one colour.
 */
class ColorizeGL(model: Model) : DynamicEffectType(
    "Colorize",
    { com.bravotec.paplib.filter.color.ColorizeGL.create(model.preFilter, 75f, 50f, Color.RED) },
    Parameters.INTENSITY,
    Parameters.SATURATION,
    Parameters.COLOR1A
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "color", "this")
    }
}
