/*
 * Configures a moire pattern from overlaid line sets in two colours, created with black, white,
 * 0.1 and 0 as defaults. Besides colour and thickness it lists five intensity controls, all served
 * by one binding. Window drag and pinch move and zoom the pattern, and setPro is called only once
 * every binding and gesture is registered.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Moire pattern of two colours from overlaid line sets.
 */
class MoireGL(model: Model) : DynamicEffectType(
    "Moire",
    { com.bravotec.paplib.filter.generator.MoireGL.create(Color.BLACK, Color.WHITE, 0.1f, 0f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.THICKNESS,
    Parameters.INTENSITY1,
    Parameters.INTENSITY2,
    Parameters.INTENSITY3,
    Parameters.INTENSITY4,
    Parameters.INTENSITY5,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "thickness", "this")
        // This single "intensity" binding covers INTENSITY1 through INTENSITY5.
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")

        setPro()
    }
}
