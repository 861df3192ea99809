/*
 * Defines the Directional Light effect. The filter is built lazily on model.preFilter with a fixed
 * RGB colour and three numbers. Seven properties, including light_source_angle, phase and blur,
 * are linked to the model. Pan and zoom then use the shape-based delegation mode, and the gesture
 * key "moveAndScaleShape" is enabled.
 */
package com.bravotec.paplib.effect.lights

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class DirectionalLightGL (model: Model, fragment: FragmentMain) : DynamicEffectType("Directional Light",
        { com.bravotec.paplib.filter.color.DirectionalLightGL.create(model.preFilter,
                    0.3f, Color.rgb(0x79,0xAD,0xEC),50f,0.8f) },
        Parameters.INTENSITY, Parameters.LIGHT_SOURCE_ANGLE, Parameters.MODEL_ANGLE_NAMED_ANGLE, Parameters.REGULARITY, Parameters.COLOR_VARIABILITY,
        Parameters.BLUR,
        Parameters.COLOR1A, "moveAndScaleShape") {
    init {

        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"color","this")
        applySetRefAction(model,"variability","this")
        applySetRefAction(model,"regularity","this")
        applySetRefAction(model,"light_source_angle","this")
        applySetRefAction(model,"phase","this")
        applySetRefAction(model,"blur","this")

        // ScaleAndPanShape delegation is used here instead of Window, and that choice pairs with
        // the "moveAndScaleShape" key passed to addChecked and as the last constructor argument.
        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)
        addChecked("moveAndScaleShape")
    }

}
