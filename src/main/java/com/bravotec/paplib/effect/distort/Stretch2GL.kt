/*
 * Sets up a second "Stretch" effect whose constructor arguments and init steps match StretchGL's
 * call for call, so the two classes differ only in name.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

/**
 * The title "Stretch", the factory arguments and the filter are those of StretchGL.
 */
class Stretch2GL(model: Model) : DynamicEffectType(
    "Stretch",
    { com.bravotec.paplib.filter.distort.StretchGL.create(model.preFilter, 0f, 0f, 0.3f, 20f, 20f) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        "moveAndScale"
    )
) {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        // Window moving and scaling use the model_x, model_y and model_scale names that most
        // effects here share.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
