/*
 * Defines the Hex Tiles effect, built from the model's pre-filter with three create arguments of
 * 10. The init block links six model properties by the reference "this". It then routes Window
 * drags to model_x and model_y, passing model_scale and model_angle along, and routes Window
 * scaling to model_scale.
 */
package com.bravotec.paplib.effect.mirror

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

class HexTilesGL(model: Model) : DynamicEffectType(
    "Hex Tiles",
    { com.bravotec.paplib.filter.mirror.HexTilesGL.create(model.preFilter, 10.0f, 10.0f, 10.0f) },
    *arrayOf(
        Parameters.INTENSITY,
        Parameters.DISTORTION,
        Parameters.PIXELATION,
        Parameters.MODEL_ANGLE_NAMED_ANGLE,
        Parameters.VIEW_ANGLE,
        Parameters.PERSPECTIVE,
        "moveAndScale"
    )
) {

    init {
        applySetRefAction(model, "distortion", "this")
        applySetRefAction(model, "angle", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "pixelation", "this")
        applySetRefAction(model, "sub_aspect_ratio", "this")

        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        // moveAndScale is one of the listed parameters and is the entry marked as checked.
        addChecked("moveAndScale")

        setPro()
    }

}
