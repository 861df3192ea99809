/*
 * Sets up a concentric-streak generator. Its filter is built from two colours and numbers alone,
 * with no picture input. Init binds seven parameter keys, then registers a window drag that names
 * model_scale and model_angle and a pinch on model_scale. The last call is setPro().
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Concentric circle streaks between two colours.
 */
class CircleStreaksGL(model: Model) : DynamicEffectType(
    "Circle Streaks",
    { com.bravotec.paplib.filter.generator.CircleStreaksGL.create(Color.BLACK, Color.WHITE, 0.5f, 20) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.COLOR_VARIABILITY,
    Parameters.COUNT_1_100,
    Parameters.RADIUS,
    Parameters.RADIUS_VARIABILITY,
    Parameters.REGULARITY,
    Parameters.POSTERIZE,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "radius", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "posterize", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        // This scaling works on the model_scale key that the drag above also names.
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")

        // setPro() is called last, after the delegations and the checked mode are set. Circuit,
        // CitySkyline, GenHexCube and GenMetaballs end the same way, but CheckerboardGL and the
        // three gradient effects do not call it.
        setPro()
    }
}
