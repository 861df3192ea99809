/*
 * Defines the Caustics effect. The filter factory wraps model.preFilter with two numeric
 * arguments, and the constructor lists seven UI parameters plus the gesture key "moveAndScale".
 * Init links seven filter properties to the model, then sets up translation and scaling in Window
 * mode, and finally enables that gesture.
 */
package com.bravotec.paplib.effect.lights

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class CausticsGL(model: Model) : DynamicEffectType("Caustics",
        { com.bravotec.paplib.filter.color.CausticsGL.create(model.preFilter, 20F, 3F) },
        Parameters.INTENSITY_RELATIVE, Parameters.REGULARITY, Parameters.DISPERSION,
        Parameters.VIGNETTING, Parameters.MODEL_ANGLE, Parameters.RANDOMSEED, Parameters.COLOR1A,  "moveAndScale") {
    init {
        applySetRefAction(model,"phase","this")
        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"random","this")
        applySetRefAction(model,"regularity","this")
        applySetRefAction(model,"dispersion","this")
        applySetRefAction(model,"vignetting","this")
        applySetRefAction(model,"color","this")
        // Translation writes model_x and model_y and also takes model_scale and model_angle.
        // Scaling is not included here; it is added by the separate addScaling call on the next
        // line.
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true,  "model_scale", "model_angle" )
        addScaling(FragmentMain.DelegationMode.Window,arrayOf( "model_scale"),true)
        

        addChecked("moveAndScale")
    }

}
