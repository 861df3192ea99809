/*
 * Sets up the dispersion variant of the ripples distortion, which is titled "Ripples" like
 * RipplesGL. The factory takes a seventh value (15f), the descriptors add dispersion, and init
 * adds a "dispersion" binding before the same window moving and scaling.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class RipplesWithDispersion(model: Model) : DynamicEffectType(
    "Ripples",
    { com.bravotec.paplib.filter.distort.RipplesWithDispersion.create(model.preFilter, 0f, 0f, 0.75f, 20f, 20f, 50f, 15f) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        Utils.DISPERSION,
        Utils.DAMPENING_RELATIVE,
        Utils.COUNT_1_10000,
        "moveAndScale"
    )
   ) {
    init {
        applySetRefAction(model, "count", "this")
        // Apart from this "dispersion" binding, the bindings match RipplesGL's in name and order.
        applySetRefAction(model, "dispersion", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
