/*
 * Sets up the "Ripples" distortion from a six-argument filter factory and descriptors for
 * intensity, dampening and a count; init binds count, intensity and dampening, then registers
 * window moving and scaling.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class RipplesGL(model: Model) : DynamicEffectType(
    "Ripples",
    { com.bravotec.paplib.filter.distort.RipplesGL.create(model.preFilter, 0f, 0f, 0.75f, 20f, 20f, 50f) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        Utils.DAMPENING_RELATIVE,
        Utils.COUNT_1_10000,
        "moveAndScale"
    )
) {
    init {
        // Each binding passes the model, one parameter name and the literal "this".
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
