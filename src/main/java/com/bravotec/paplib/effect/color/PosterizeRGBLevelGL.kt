/*
 * Defines per-channel posterizing with one parameter, LEVELS, whose ref key on the filter is
 * "count".
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Posterizes each colour channel to count levels (PosterizeByRGBLevelsGL).
 */
class PosterizeRGBLevelGL(model: Model) : DynamicEffectType(
    "Posterize",
    { com.bravotec.paplib.filter.color.PosterizeByRGBLevelsGL.create(model.preFilter, 3f) },
    Parameters.LEVELS
) {

    init {
        applySetRefAction(model, "count", "this")
    }
}
