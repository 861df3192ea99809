/*
 * Configures a radial gradient whose lambda starts white at the centre and black outside, the
 * reverse of the linear gradients' black-to-white order. Hardness and posterize sit beside the two
 * colours. Init binds each by name to the model, then wires the window drag and pinch with
 * "moveAndScale" checked.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Gradient from a centre colour out to a second colour.
 */
class RadialGradientGL(model: Model) : DynamicEffectType(
    "Radial Gradient",
    { com.bravotec.paplib.filter.generator.RadialGradientGL.create(Color.WHITE, Color.BLACK) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.HARDNESS,
    Parameters.POSTERIZE,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "hardness", "this")
        applySetRefAction(model, "posterize", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        // The pinch writes model_scale, the same name the drag above receives for its own scale.
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
