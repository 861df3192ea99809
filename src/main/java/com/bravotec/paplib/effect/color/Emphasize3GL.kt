/*
 * Defines three-colour emphasis, with the filter built from model.preFilter each time the lambda
 * runs; it is named with its full package because it shares this class's simple name.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import android.graphics.Color
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Keeps the colours near any of three colours and desaturates the rest.
 */
class Emphasize3GL(model: Model) : DynamicEffectType(
    "Emphasize 3",
    { com.bravotec.paplib.filter.color.Emphasize3GL.create(model.preFilter, 100f, 0f, Color.RED, Color.GREEN, Color.BLUE) },
    Parameters.INTENSITY,
    Parameters.SATURATION,
    Parameters.TOLERANCE,
    Parameters.HARDNESS,
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.COLOR3A
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "tolerance", "this")
        applySetRefAction(model, "hardness", "this")
        // Only one "color" key is registered for the three colour parameters.
        applySetRefAction(model, "color", "this")

        // setPro comes after every ref binding; EmphasizeGL, the one-colour version, makes no such
        // call.
        setPro()
    }
}
