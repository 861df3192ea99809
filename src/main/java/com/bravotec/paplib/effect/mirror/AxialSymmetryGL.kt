/*
 * Configures a mirror across an axis through a movable centre, built on model.preFilter with both
 * create arguments at 0. It registers two gesture sets: in shape mode the drag moves model_x and
 * model_y, and in window mode it moves tex_x and tex_y; both follow view_angle. Only
 * "moveAndScale" is checked, although "moveAndScaleShape" is also passed to the base type.
 */
package com.bravotec.paplib.effect.mirror

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Mirrors the picture across an axis through a movable centre; model_angle turns the axis.
 */
class AxialSymmetryGL(model: Model) : DynamicEffectType(
    "Axial Symmetry",
    { com.bravotec.paplib.filter.mirror.AxialSymmetryGL.create(model.preFilter, 0f, 0f) },
    Parameters.MODEL_ANGLE_NAMED_ANGLE,
    Parameters.VIEW_ANGLE,
    Parameters.THICKNESS,
    Parameters.COLOR1A,
    Parameters.PERSPECTIVE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "moveAndScaleShape"
) {

    init {
        applySetRefAction(model, "perspective", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "color", "this")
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
