/*
 * Sets up the marble effect. A lambda builds the filter over model.preFilter, the intensity and
 * count keys are bound to this effect, and the window gets a drag and a pinch that both name
 * "model_scale".
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Marbled swirls over the picture; count goes to the filter as a whole number.
 */
class MarbleGL(model: Model) : DynamicEffectType(
    "Marble",
    { com.bravotec.paplib.filter.distort.MarbleGL.create(model.preFilter, 50f, 0.5f, 3) },
    Parameters.INTENSITY,
    Parameters.COUNT_1_10,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "count", "this")
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        // The string marked here is the same "moveAndScale" mode string that the constructor
        // lists.
        addChecked("moveAndScale")
    }
}
