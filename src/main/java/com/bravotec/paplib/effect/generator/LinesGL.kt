/*
 * Configures a two-colour parallel-lines pattern, created by its lambda with black, white, 0.1 and
 * 0. The base type receives the name, that lambda, the controls and "moveAndScale". Init binds
 * colour, thickness, phase and aspect ratio by name, then registers the window drag and pinch.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Parallel lines of two colours.
 */
class LinesGL(model: Model) : DynamicEffectType(
    "Lines",
    { com.bravotec.paplib.filter.generator.LinesGL.create(Color.BLACK, Color.WHITE, 0.1f, 0f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.THICKNESS,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        // This string also closes the constructor's argument list, so the control checked here is
        // one the base type was already given.
        addChecked("moveAndScale")
    }
}
