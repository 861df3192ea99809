/*
 * Configures a tiling of kaleidoscopes on model.preFilter, created with 6 and 0.5 as defaults.
 * Count, blend, variability and random seed are bound by name, along with perspective, aspect
 * ratio and angle. Window drag and pinch drive model_x, model_y and model_scale, following
 * model_angle. Shape drag and pinch drive tex_x, tex_y and tex_scale, following view_angle. setPro
 * is called after all of these.
 */
package com.bravotec.paplib.effect.mirror

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * A tiling of kaleidoscopes, each of count mirrors.
 */
class MultiKaleidoscopeGL(model: Model) : DynamicEffectType(
    "Multi Kaleidoscope",
    { com.bravotec.paplib.filter.mirror.MultiKaleidoscopeGL.create(model.preFilter, 6f, 0.5f) },
    Parameters.COUNT_1_32,
    Parameters.BLEND,
    Parameters.VARIABILITY,
    Parameters.RANDOMSEED,
    Parameters.MODEL_ANGLE_NAMED_ANGLE,
    Parameters.VIEW_ANGLE,
    Parameters.PERSPECTIVE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "moveAndScaleShape"
) {

    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "blend", "this")
        applySetRefAction(model, "variability", "this")
        // RANDOMSEED is bound under "random", as in Rosace and SineWaves.
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "perspective", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "angle", "this")
        applySetRefAction(model, "phase", "this")

        // As in HexTilesGL: the window drag moves the tiling, following its scale and angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        add2xTranslation(DelegationMode.ScaleAndPanShape, "tex_x", "tex_y", true, "tex_scale", "view_angle")
        addScaling(DelegationMode.ScaleAndPanShape, arrayOf("tex_scale"), true)

        addChecked("moveAndScale")

        setPro()
    }

}
