/*
 * Defines the Fairy Lights effect, built the same way as Caustics. A lazily created filter on
 * model.preFilter, the same seven parameters and the "moveAndScale" key go to the base class. Init
 * then links phase, intensity, random, regularity, dispersion, vignetting and color, and adds
 * Window-mode translation and scaling.
 */
package com.bravotec.paplib.effect.lights

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class FairyLightsGL(model: Model) : DynamicEffectType("Fairy Lights",
        { com.bravotec.paplib.filter.color.FairyLightsGL.create(model.preFilter, 20F, 3F) },
        Parameters.INTENSITY_RELATIVE, Parameters.REGULARITY, Parameters.DISPERSION,
        Parameters.VIGNETTING, Parameters.MODEL_ANGLE, Parameters.RANDOMSEED, Parameters.COLOR1A, "moveAndScale") {
    init {
        applySetRefAction(model,"phase","this")
        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"random","this")
        applySetRefAction(model,"regularity","this")
        applySetRefAction(model,"dispersion","this")
        applySetRefAction(model,"vignetting","this")
        applySetRefAction(model,"color","this")
        // Translation covers model_x and model_y and is tied to model_scale and model_angle.
        // Scaling of model_scale is registered separately on the following line before the gesture
        // is enabled.
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true,  "model_scale", "model_angle" )
        addScaling(FragmentMain.DelegationMode.Window,arrayOf( "model_scale"),true)
        addChecked("moveAndScale")

    }
}
