/*
 * Defines Hue Tunnel with the same circular handle and shape-gesture setup as Hue Fan and Hue
 * Hills. Position and size live in model_x, model_y and model_scale, which are shared by the
 * handle and the gestures.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

/**
 * Shifts hues in rings around a movable centre.
 */
class HueTunnelGL(model: Model, fragment: FragmentMain) : DynamicEffectType(
    "Hue Tunnel",
    { com.bravotec.paplib.filter.color.HueTunnelGL.create(model.preFilter, 100f) },
    Parameters.INTENSITY,
    Parameters.SATURATION,
    Parameters.HUE_OFFSET,
    "moveAndScaleShape"
) {

    init {
        // On-screen handle for the centre and size, shown while the effect is applied; it starts
        // on apply and stops on cancel.
        val manipulator = CircularManipulator(fragment.objectLayerView2, this, "this", "model_x", "model_y", "model_scale")
        applyAction { manipulator.start() }
        cancelAction { manipulator.stop() }
        setPictureReferential(PictureReferential.HEIGHT2)

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        // The HUE_OFFSET parameter is bound under the key "hue".
        applySetRefAction(model, "hue", "this")

        add2xTranslationAndScaling(DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)
        addChecked("moveAndScaleShape")

        setPro()
    }
}
