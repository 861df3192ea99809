/*
 * Defines the Spill Light effect. The factory wraps model.preFilter with two numeric arguments,
 * and six parameters plus "moveAndScale" are passed to the base class. Init links seven properties
 * to the model, then adds Window-mode translation with separate scaling and enables the gesture.
 */
package com.bravotec.paplib.effect.lights

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class SpillLight (model: Model) : DynamicEffectType("Spill Light",
        { com.bravotec.paplib.filter.color.SpillLight.create(model.preFilter,
            15f,
            10f) },
        Parameters.INTENSITY_RELATIVE, Parameters.REGULARITY, Parameters.DISPERSION,
        Parameters.MODEL_ANGLE, Parameters.RANDOMSEED, Parameters.COLOR1A,  "moveAndScale") {
    init {
        applySetRefAction(model,"phase","this")
        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"random","this")
        applySetRefAction(model,"regularity","this")
        applySetRefAction(model,"dispersion","this")
        applySetRefAction(model,"vignetting","this")
        applySetRefAction(model,"color","this")
        // Translation on model_x and model_y also takes model_scale and model_angle. Scaling is
        // added on its own by addScaling.
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle" )
        addScaling(FragmentMain.DelegationMode.Window,arrayOf( "model_scale"),true)
        addChecked("moveAndScale")

    }


}
