/*
 * Defines one-colour emphasis; the filter class shares this class's simple name, so it is written
 * with its full package. Its four parameters bind to ref keys on the filter, and unlike Emphasize
 * 3 it makes no setPro call.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import android.graphics.Color
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Keeps the colours near one colour and desaturates the rest.
 */
class EmphasizeGL(model: Model) : DynamicEffectType(
    "Emphasize",
    { com.bravotec.paplib.filter.color.EmphasizeGL.create(model.preFilter, 100f, 0f, Color.RED) },
    Parameters.INTENSITY,
    Parameters.SATURATION,
    Parameters.TOLERANCE,
    Parameters.COLOR1A
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "tolerance", "this")
        applySetRefAction(model, "color", "this")
    }
}
