/*
 * Defines selective saturation on PerHueSaturationGL, the saturation counterpart of Selective
 * Brightness; unlike that effect, it makes no setPro call.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Changes the saturation of the colours near one hue, and of the others apart
 * (PerHueSaturationGL).
 */
class SelectiveSaturationGL(model: Model) : DynamicEffectType(
    "Selective Saturation",
    { com.bravotec.paplib.filter.color.PerHueSaturationGL.create(model.preFilter, 0f, 0f, -100f, 30f, 50f) },
    Parameters.HUE,
    Parameters.SATURATION_IN,
    Parameters.SATURATION_OUT,
    Parameters.TOLERANCE,
    Parameters.HARDNESS
) {

    init {
        applySetRefAction(model, "hue", "this")
        // Only one "saturation" key is registered for both SATURATION_IN and SATURATION_OUT.
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "tolerance", "this")
        applySetRefAction(model, "hardness", "this")
    }
}
