/*
 * Configures a kaleidoscope of count mirrors around a movable centre, created on model.preFilter
 * with 6 as the starting count. Its gesture wiring matches AxialSymmetryGL rather than the tiling
 * kaleidoscopes: the shape drag moves model_x and model_y, the window drag moves tex_x and tex_y,
 * both follow view_angle, and both pinches write tex_scale. "moveAndScale" is checked.
 */
package com.bravotec.paplib.effect.mirror

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Kaleidoscope of count mirrors around a movable centre.
 */
class KaleidoscopeGL(model: Model) : DynamicEffectType(
    "Kaleidoscope",
    { com.bravotec.paplib.filter.mirror.KaleidoscopeGL.create(model.preFilter, 6f) },
    Parameters.COUNT_1_32,
    Parameters.REGULARITY,
    Parameters.ROUNDEDNESS,
    Parameters.MODEL_ANGLE_NAMED_ANGLE,
    Parameters.VIEW_ANGLE,
    Parameters.PERSPECTIVE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "moveAndScaleShape"
) {

    init {
        // "count" is bound for COUNT_1_32, while the lambda's starting 6 is passed as a Float.
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "roundedness", "this")
        applySetRefAction(model, "perspective", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "angle", "this")
        applySetRefAction(model, "phase", "this")

        // As in CentralSymmetryGL: the shape drag moves the centre of the figure and the window
        // drag pans the picture under it.
        add2xTranslation(DelegationMode.ScaleAndPanShape, "model_x", "model_y", false, "model_scale", "view_angle")
        addScaling(DelegationMode.ScaleAndPanShape, arrayOf("tex_scale"), true)

        add2xTranslation(DelegationMode.Window, "tex_x", "tex_y", true, "tex_scale", "view_angle")
        addScaling(DelegationMode.Window, arrayOf("tex_scale"), true)

        addChecked("moveAndScale")
    }

}
