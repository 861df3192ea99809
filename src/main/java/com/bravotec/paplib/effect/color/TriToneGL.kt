/*
 * Defines the tritone entry on NToneGL's createTritone, which sits between Duotone and Quadtone;
 * its filter is built from model.preFilter whenever the lambda runs.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import android.graphics.Color
import com.bravotec.paplib.filter.color.NToneGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Tritone of the picture's brightness and two colours (NToneGL).
 */
class TriToneGL(model: Model) : DynamicEffectType(
    "Tritone",
    { NToneGL.createTritone(model.preFilter, 100f, 50f, 0f, Color.BLUE, Color.YELLOW) },
    Parameters.INTENSITY,
    Parameters.SATURATION,
    Parameters.NORMALIZE,
    Parameters.COLOR1A,
    Parameters.COLOR2A
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "normalize", "this")
        // Only one "color" key is registered for the two colour parameters.
        applySetRefAction(model, "color", "this")

        setPro()
    }
}
