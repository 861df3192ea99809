/*
 * Defines the duotone entry on NToneGL's createDuotone. The tritone and quadtone entries use the
 * same filter family with more colours. Its four parameters bind to ref keys on the filter, and
 * unlike those two entries it makes no setPro call.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import android.graphics.Color
import com.bravotec.paplib.filter.color.NToneGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Duotone of the picture's brightness and one colour (NToneGL).
 */
class DuoToneGL(model: Model) : DynamicEffectType(
    "Duotone",
    { NToneGL.createDuotone(model.preFilter, 100f, 50f, 0f, Color.BLUE) },
    Parameters.INTENSITY,
    Parameters.SATURATION,
    Parameters.NORMALIZE,
    Parameters.COLOR1A
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "normalize", "this")
        applySetRefAction(model, "color", "this")
    }
}
