/*
 * Defines the Spot Light effect. A lazily built filter on model.preFilter gets a fixed RGB colour
 * and three numbers, and four UI parameters plus "moveAndScaleShape" are passed to the base class.
 * Init wires a circular manipulator, sets the HEIGHT2 referential, links six properties and adds
 * shape-mode pan and zoom. It ends by calling setPro.
 */
package com.bravotec.paplib.effect.lights

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

class SpotLightGL (model: Model, fragment: FragmentMain) : DynamicEffectType("Spot Light",
        { com.bravotec.paplib.filter.color.SpotLightGL.create(model.preFilter,  6f, Color.rgb(0x79,0xAD,0xEC),50f,0.8f) },
        Parameters.INTENSITY,Parameters.MODEL_ANGLE_NAMED_ANGLE,Parameters.SPIKE_COUNT ,Parameters.COLOR1A, "moveAndScaleShape") {
    init {
        // The handle edits model_x, model_y and model_scale on fragment.objectLayerView2. Its
        // start and stop run through the apply and cancel actions registered in this block.
        CircularManipulator(fragment.objectLayerView2,this,"this","model_x","model_y","model_scale").apply {
            applyAction { start() }
            cancelAction { stop() }
        }
        setPictureReferential(PictureReferential.HEIGHT2)
        applySetRefAction(model,"count","this")
        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"color","this")
        applySetRefAction(model,"variability","this")
        applySetRefAction(model,"regularity","this")
        applySetRefAction(model,"phase","this")

        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)

        addChecked("moveAndScaleShape")
        // Called after every link and gesture is registered, so it is the final step of setup.
        setPro()

    }


}
