/*
 * Defines the Bokeh Lights effect by passing its base class a display name, a factory block for
 * the bokeh colour filter, the UI parameters to expose and the gesture key "moveAndScale". The
 * init block then links six filter properties to the model, adds window-level pan and zoom, and
 * turns that gesture on.
 */
package com.bravotec.paplib.effect.lights

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class BokehLightsGL (model: Model, fragment: FragmentMain) : DynamicEffectType("Bokeh Lights",
        {
        /**
         * Because this is a lambda, model.preFilter is read each time the base class calls it, not
         * once at construction, so the filter always wraps whatever pre-filter the model holds at
         * that moment.
         */
        com.bravotec.paplib.filter.color.BokehLightsGL.create(model.preFilter,
                30f,
                15f,
                Color.rgb(0x79,0xAD,0xEC),
                50f, 50f, 0.2f) },
        Parameters.INTENSITY, Parameters.BLADE_COUNT, Parameters.REGULARITY,
        Parameters.RADIUS, Parameters.RADIUS_VARIABILITY, Parameters.COLOR_VARIABILITY, Parameters.COLOR1A, "moveAndScale") {
    init {
        applySetRefAction(model,"count","this")
        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"color","this")
        applySetRefAction(model,"variability","this")
        applySetRefAction(model,"regularity","this")
        applySetRefAction(model,"radius","this")
        // Pan goes to model_x and model_y and zoom to model_scale, delegated in Window mode; the
        // key given to addChecked below must match the last constructor argument.
        add2xTranslationAndScaling(FragmentMain.DelegationMode.Window, "model_x", "model_y", "model_scale", false, false)

        addChecked("moveAndScale")
    }
}
