/*
 * Defines selective brightness on PerHueBrightnessGL, with separate brightness inside and outside
 * the chosen hue; the filter's full package name is given in the lambda.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Changes the brightness of the colours near one hue, and of the others apart
 * (PerHueBrightnessGL).
 */
class SelectiveBrightnessGL(model: Model) : DynamicEffectType(
    "Selective Brightness",
    { com.bravotec.paplib.filter.color.PerHueBrightnessGL.create(model.preFilter, 0f, 0f, -50f, 30f, 50f) },
    Parameters.HUE,
    Parameters.BRIGHTNESS_IN,
    Parameters.BRIGHTNESS_OUT,
    Parameters.TOLERANCE,
    Parameters.HARDNESS
) {

    init {
        applySetRefAction(model, "hue", "this")
        // Only one "brightness" key is registered for both BRIGHTNESS_IN and BRIGHTNESS_OUT.
        applySetRefAction(model, "brightness", "this")
        applySetRefAction(model, "tolerance", "this")
        applySetRefAction(model, "hardness", "this")

        setPro()
    }
}
