/*
 * Defines a petal distortion on the distort package's FlowerGL. Its count, regularity and angle
 * are bound to the filter, and its centre is moved by window gestures.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Petal-shaped distortion around a movable centre; count is the number of petals.
 */
class FlowerGL(model: Model) : DynamicEffectType(
    "Flower",
    { com.bravotec.paplib.filter.distort.FlowerGL.create(model.preFilter, 0f, 0f, 0.75f, 6f, 20f, 0f) },
    Parameters.INTENSITY_RELATIVE,
    Parameters.DAMPENING,
    Parameters.COUNT_1_100,
    Parameters.REGULARITY,
    Parameters.MODEL_ANGLE,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "phase", "this")
        // Binds like BumpGL: no flag or scale key on the translation and no flag on the scaling,
        // unlike the grid effects.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
