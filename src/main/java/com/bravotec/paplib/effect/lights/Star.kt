/*
 * Defines the Star effect. Its filter is created on model.preFilter with a fixed RGB colour and
 * numeric defaults, and seven UI parameters, including BALANCE, POWER and COUNT_1_10, are exposed
 * under the "moveAndScaleShape" key. Init wires a circular manipulator and the HEIGHT2
 * referential, links eight filter properties, then adds shape-mode pan and zoom and enables that
 * gesture.
 */
package com.bravotec.paplib.effect.lights

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

class Star (model: Model, fragment: FragmentMain) : DynamicEffectType("Star",
        { com.bravotec.paplib.filter.color.Star.create(model.preFilter,  1f,
                Color.rgb(0x79,0xAD,0xEC),50f,0.8f) },
        Parameters.INTENSITY,Parameters.BALANCE,Parameters.POWER,Parameters.MODEL_ANGLE_NAMED_ANGLE,Parameters.REGULARITY,Parameters.COUNT_1_10,Parameters.COLOR1A,"moveAndScaleShape") {
    init {
        // The manipulator, shown on fragment.objectLayerView2, changes model_x, model_y and
        // model_scale of "this". Its start is bound to the apply action and its stop to the cancel
        // action.
        CircularManipulator(fragment.objectLayerView2,this,"this","model_x","model_y","model_scale").apply {
            applyAction { start() }
            cancelAction { stop() }
        }
        setPictureReferential(PictureReferential.HEIGHT2)
        // Each call links one filter property name to the model with "this" as the reference. The
        // names here include count, power and balance, which line up with the COUNT_1_10, POWER
        // and BALANCE parameters above.
        applySetRefAction(model,"count","this")
        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"power","this")
        applySetRefAction(model,"balance","this")
        applySetRefAction(model,"color","this")
        applySetRefAction(model,"variability","this")
        applySetRefAction(model,"regularity","this")
        applySetRefAction(model,"phase","this")

        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)
        addChecked("moveAndScaleShape")
    }


}
