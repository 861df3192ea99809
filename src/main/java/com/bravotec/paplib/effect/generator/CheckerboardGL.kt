/*
 * Sets up a two-colour checkerboard generator. Unlike the distort and fractal effects, its filter
 * takes no model.preFilter and is built only from Color.BLACK, Color.WHITE and two numbers. Init
 * binds the colour, mode, phase and aspect-ratio keys, then registers the window drag and pinch
 * before marking "moveAndScale" checked.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * A checkerboard of two colours.
 */
class CheckerboardGL(model: Model) : DynamicEffectType(
    "Checkerboard",
    { com.bravotec.paplib.filter.generator.CheckerboardGL.create(Color.BLACK, Color.WHITE, 0.1f, 0f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.MODE_0_10,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "mode", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        // The pinch changes model_scale, which is the same key the drag above is given.
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
