/*
 * Sets up a gradient generator that reads its colours from the picture. Unlike the other
 * generators in this package, its filter is created over model.preFilter, with 0f and 1f. Init
 * binds the colour, distortion, hue, posterize, phase and aspect-ratio keys, then the window drag
 * and pinch. It does not call setPro().
 */
package com.bravotec.paplib.effect.generator

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Gradient whose colours are taken from the picture.
 */
class GradientFromSourceGL(model: Model) : DynamicEffectType(
    "Gradient From Picture",
    { com.bravotec.paplib.filter.generator.GradientFromSourceGL.create(model.preFilter, 0f, 1f) },
    Parameters.COLOR1A,
    Parameters.COLOR_VARIABILITY,
    Parameters.DISTORTION,
    Parameters.HUE,
    Parameters.POSTERIZE,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "distortion", "this")
        applySetRefAction(model, "hue", "this")
        applySetRefAction(model, "posterize", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        // The pinch and the drag above both name model_scale.
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
