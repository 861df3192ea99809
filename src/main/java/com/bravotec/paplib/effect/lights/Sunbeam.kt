/*
 * Defines the Sunbeams effect. The filter is built on model.preFilter with white as its colour and
 * three numbers, and four UI parameters plus "moveAndScaleShape" go to the base class. Init
 * attaches a circular manipulator, sets HEIGHT2, links five properties, adds shape-mode pan and
 * zoom, and finishes with setPro.
 */
package com.bravotec.paplib.effect.lights

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

class Sunbeam (model: Model, fragment: FragmentMain) : DynamicEffectType("Sunbeams",
        { com.bravotec.paplib.filter.color.Sunbeam.create(model.preFilter,  Color.WHITE,  15f, 90f,0.5f) },
        Parameters.INTENSITY,Parameters.DAMPENING,Parameters.NORMALIZE,Parameters.COLOR1A,"moveAndScaleShape") {
    init {
        CircularManipulator(fragment.objectLayerView2,this,"this","model_x","model_y","model_scale").apply {
            applyAction { start() }
            cancelAction { stop() }
        }
        setPictureReferential(PictureReferential.HEIGHT2)
        applySetRefAction(model,"count","this")
        applySetRefAction(model,"intensity","this")
        applySetRefAction(model,"color","this")
        applySetRefAction(model,"dampening","this")
        applySetRefAction(model,"normalize","this")

        // Shares model_x, model_y and model_scale with the circular manipulator, so the handle and
        // the gestures move the same values.
        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)
        addChecked("moveAndScaleShape")
        setPro()

    }


}
