/*
 * Sets up the dispersion variant of the globe distortion, which shares the title "Globe" with
 * GlobeGL. It adds a dispersion descriptor, one more factory value (30f) and a "dispersion"
 * binding, and otherwise repeats GlobeGL's setup.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class GlobeWithDispersion(model: Model) : DynamicEffectType(
    "Globe",
    { com.bravotec.paplib.filter.distort.GlobeWithDispersion.create(model.preFilter, 0f, 0f, 0.75f, 20f, 30f) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        Utils.DISPERSION,
        Utils.PERTURBATION,
        Utils.RANDOMSEED,
        Utils.POWER,
        "moveAndScale"
    )
) {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dispersion", "this")
        applySetRefAction(model, "perturbation", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "power", "this")
        // Translation and scaling both use Window mode and the model_x, model_y and model_scale
        // names, with no extra flags, as in GlobeGL.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
