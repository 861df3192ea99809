/*
 * Configures a two-colour gradient on the shared LinearGradientGL generator, created black to
 * white at angle 0. The constructor hands the base type a display name, a lambda that calls
 * create, the parameter controls and the string "moveAndScale", which init passes again to
 * addChecked. Init binds values to the model by name, then wires the window drag and pinch.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.generator.LinearGradientGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Left-to-right gradient between two colours (LinearGradientGL at angle 0).
 */
class HorizontalGradientGL(model: Model) : DynamicEffectType(
    "Horizontal Gradient",
    { LinearGradientGL.create(Color.BLACK, Color.WHITE, 0f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.POSTERIZE,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        // One "color" binding serves both listed colour controls, COLOR1A and COLOR2A.
        applySetRefAction(model, "color", "this")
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
