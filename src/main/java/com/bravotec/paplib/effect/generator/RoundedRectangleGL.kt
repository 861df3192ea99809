/*
 * Configures a single rounded rectangle of one colour on another, white on black by default. The
 * lambda also passes 0, 0.5, 50 and 50 to create. Init binds hardness, roundedness, sub aspect
 * ratio and posterize by name, then lets the window drag and pinch place and size the shape, with
 * "moveAndScale" checked.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * A rounded rectangle of one colour on another.
 */
class RoundedRectangleGL(model: Model) : DynamicEffectType(
    "Rounded Rectangle",
    { com.bravotec.paplib.filter.generator.RoundedRectangleGL.create(Color.WHITE, Color.BLACK, 0f, 0.5f, 50f, 50f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.HARDNESS,
    Parameters.ROUNDEDNESS,
    Parameters.SUB_ASPECT_RATIO,
    Parameters.POSTERIZE,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "hardness", "this")
        applySetRefAction(model, "roundedness", "this")
        // sub_aspect_ratio is bound separately from aspect_ratio below, matching the two distinct
        // controls SUB_ASPECT_RATIO and ASPECT_RATIO.
        applySetRefAction(model, "sub_aspect_ratio", "this")
        applySetRefAction(model, "posterize", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
