/*
 * Configures triangular tiles of the picture, each mirrored or distorted, created on
 * model.preFilter with 10, 10 and 10 as defaults. Its controls, bindings and gestures match
 * RectTilesGL, again with no ASPECT_RATIO control. The window pair drives model_x, model_y and
 * model_scale, following model_angle, and the shape pair drives tex_x, tex_y and tex_scale,
 * following view_angle. setPro is called last.
 */
package com.bravotec.paplib.effect.mirror

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * The picture repeated in triangular tiles, each one mirrored or distorted.
 */
class TriangleTilesGL(model: Model) : DynamicEffectType(
    "Triangle Tiles",
    { com.bravotec.paplib.filter.mirror.TriangleTilesGL.create(model.preFilter, 10.0f, 10.0f, 10.0f) },
    Parameters.INTENSITY,
    Parameters.DISTORTION,
    Parameters.PIXELATION,
    Parameters.SUB_ASPECT_RATIO,
    Parameters.MODEL_ANGLE_NAMED_ANGLE,
    Parameters.VIEW_ANGLE,
    Parameters.PERSPECTIVE,
    "moveAndScale",
    "moveAndScaleShape"
) {

    init {
        applySetRefAction(model, "distortion", "this")
        applySetRefAction(model, "angle", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "pixelation", "this")
        applySetRefAction(model, "sub_aspect_ratio", "this")

        // As in HexTilesGL: the window drag moves the tiling, following its scale and angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        add2xTranslation(DelegationMode.ScaleAndPanShape, "tex_x", "tex_y", true, "tex_scale", "view_angle")
        addScaling(DelegationMode.ScaleAndPanShape, arrayOf("tex_scale"), true)

        addChecked("moveAndScale")

        // This call is the only difference from the init of RectTilesGL.
        setPro()
    }

}
