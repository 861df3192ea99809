/*
 * Sets up the iterated-scaling effect. A lambda builds the filter over model.preFilter, the count
 * and phase keys are bound to this effect, and the window drag and pinch both name "model_scale".
 * After that, the constructor's "moveAndScale" mode is marked checked.
 */
package com.bravotec.paplib.effect.fractal

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * The picture repeated inside itself, count times, around a movable centre.
 */
class IteratedScaling(model: Model) : DynamicEffectType(
    "Iterated Scaling",
    { com.bravotec.paplib.filter.fractal.IteratedScaling.create(model.preFilter, 0f, 0f, 0.5f, 5f) },
    Parameters.COUNT_1_10,
    Parameters.MODEL_ANGLE,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "phase", "this")
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")
    }
}
