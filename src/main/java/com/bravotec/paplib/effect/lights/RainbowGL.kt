/*
 * Defines the Rainbow effect with a lazily built rainbow filter on model.preFilter and five UI
 * parameters. Unlike the colour-based lights, it passes no colour argument or COLOR1A parameter.
 * Init attaches a circular on-screen manipulator for position and scale, sets the HEIGHT2 picture
 * referential, and links five filter properties. It then adds shape-mode pan and zoom.
 */
package com.bravotec.paplib.effect.lights

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.color.RainbowLightGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

class RainbowGL (model: Model, fragment: FragmentMain) : DynamicEffectType("Rainbow",
        { RainbowLightGL.create(model.preFilter,   50f,0.8f) },
        Parameters.INTENSITY,Parameters.LIGHT_SOURCE_ANGLE,Parameters.MODEL_ANGLE_NAMED_ANGLE,Parameters.THICKNESS,Parameters.FALLOFF,
        "moveAndScaleShape") {
    init {
        // The manipulator draws on fragment.objectLayerView2 and edits model_x, model_y and
        // model_scale of "this". Inside apply the manipulator is the receiver, so start and stop
        // resolve against it and are handed to the apply and cancel actions.
        CircularManipulator(fragment.objectLayerView2,this,"this","model_x","model_y","model_scale").apply {
            applyAction { start() }
            cancelAction { stop() }
        }
        setPictureReferential(PictureReferential.HEIGHT2)

        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"falloff","this")
        applySetRefAction(model,"light_source_angle","this")
        applySetRefAction(model,"phase","this")
        applySetRefAction(model,"thickness","this")

        // Uses the same three model keys as the manipulator above, so touch gestures and the
        // circular handle update one shared position and scale.
        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)
        addChecked("moveAndScaleShape")
    }

}
