/*
 * Defines the Ghosting Dark effect, which has an on-screen circular handle bound to model_x,
 * model_y and model_scale. The apply action starts the handle and the cancel action stops it, so
 * it lives only between those two actions. The effect uses the HEIGHT2 picture referential and is
 * always marked pro.
 */
package com.bravotec.paplib.effect.overlay

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

class LinearGhostingDarkGL(model: Model, fragment: FragmentMain) : DynamicEffectType(
    "Ghosting Dark",
    {com.bravotec.paplib.filter.glitch.LinearGhostingDarkGL.create(model.preFilter, 5.0f, 100.0f, 50.0f, 0f, 0.5f, 1f)},
    *arrayOf(
        Parameters.DAMPENING,
        Parameters.COUNT_1_100,
        Parameters.MODEL_ANGLE_NAMED_ANGLE,
        "moveAndScaleShape"
    )
) {

    init {
        // On-screen handle that is shown while the effect is being applied
        val manipulator = CircularManipulator(fragment.objectLayerView2, this, "this", "model_x", "model_y", "model_scale")
        applyAction { -> manipulator.start() }
        cancelAction { -> manipulator.stop() }

        setPictureReferential(PictureReferential.HEIGHT2)

        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "count", "this")

        // One call sets both translation and scaling for ScaleAndPanShape on the same three keys
        // the handle uses. As a result, gestures and the handle edit the same model_x, model_y and
        // model_scale values.
        add2xTranslationAndScaling(DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)

        addChecked("moveAndScaleShape")

        setPro()
    }

}
