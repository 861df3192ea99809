/*
 * Defines a vignette that fades to a colour. Its circle is placed by a circular on-screen handle
 * and by shape gestures, both on model_x, model_y and model_scale. It has the same setup as the
 * hue effects, but it makes no setPro call.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import android.graphics.Color
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters
import com.bravotec.paplib.ui.util.CircularManipulator

/**
 * Fades the picture into a colour outside a movable circle.
 */
class VignetteToColorGL(model: Model, fragment: FragmentMain) : DynamicEffectType(
    "Vignette to Color",
    { com.bravotec.paplib.filter.color.VignetteToColorGL.create(model.preFilter, 75f, Color.BLACK, 1f) },
    Parameters.INTENSITY,
    Parameters.HARDNESS,
    Parameters.COLOR1A,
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
        applySetRefAction(model, "hardness", "this")
        applySetRefAction(model, "color", "this")

        // Uses shape-gesture mode with both flags false; "moveAndScaleShape" repeats the key
        // listed last in the constructor.
        add2xTranslationAndScaling(DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)
        addChecked("moveAndScaleShape")
    }
}
