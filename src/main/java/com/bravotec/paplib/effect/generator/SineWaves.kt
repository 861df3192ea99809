/*
 * Builds overlaid sine waves in three colours, the only generator here with a third colour
 * control; its defaults are black, white, blue and 0.2. Count, intensity, balance, regularity and
 * random seed are bound by name to the model. Window drag and pinch move and zoom the waves, and
 * setPro follows all registration.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Overlaid sine waves in three colours (SineWavesGL).
 */
class SineWaves(model: Model) : DynamicEffectType(
    "Sine Waves",
    { com.bravotec.paplib.filter.generator.SineWavesGL.create(Color.BLACK, Color.WHITE, Color.BLUE, 0.2f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.COLOR3A,
    Parameters.COUNT_1_32,
    Parameters.INTENSITY,
    Parameters.BALANCE,
    Parameters.REGULARITY,
    Parameters.RANDOMSEED,
    Parameters.PERSPECTIVE,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        // One "color" binding serves COLOR1A, COLOR2A and COLOR3A.
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "balance", "this")
        applySetRefAction(model, "regularity", "this")
        // The RANDOMSEED control is bound under "random", as in Rosace.
        applySetRefAction(model, "random", "this")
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
