/*
 * Defines the Shuffle break on the distort package's ShuffleGL filter. The filter's name clashes
 * with this class, so the lambda uses its full package name. Its tiles follow window pans and
 * zooms.
 */
package com.bravotec.paplib.effect.breaks

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Shuffles tiles of the picture; the tile grid pans and zooms with the window.
 */
class ShuffleGL(model: Model) : DynamicEffectType(
    "Shuffle",
    { com.bravotec.paplib.filter.distort.ShuffleGL.create(model.preFilter, 0f, 0f, 0.2f, 50f) },
    Parameters.INTENSITY,
    Parameters.REGULARITY,
    Parameters.ANGLE,
    Parameters.PERSPECTIVE,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "phase", "this")

        // This is the same window binding as Cells and Voronoi: the translation and the scaling
        // are both keyed on model_x, model_y and model_scale.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
