/*
 * Defines the Point Symmetry effect. A lambda builds its filter from the model's pre-filter, and
 * the vararg lists the parameters shown for it. The init block links model properties, sets up
 * gesture delegations and marks the effect pro. A drag in ScaleAndPanShape and a drag in Window
 * write different position keys.
 */
package com.bravotec.paplib.effect.mirror

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

class CentralSymmetryGL(model: Model) : DynamicEffectType(
    "Point Symmetry",
    {
        /**
         * The last argument is 0.25·π, which is about 0.785.
         */
        com.bravotec.paplib.filter.mirror.CentralSymmetryGL.create(
            model.preFilter,
            0f,
            0.25f * Math.PI.toFloat()
        )
    },
    *arrayOf(
        Parameters.MODEL_ANGLE_NAMED_ANGLE,
        Parameters.VIEW_ANGLE,
        Parameters.THICKNESS,
        Parameters.COLOR1A,
        Parameters.PERSPECTIVE,
        Parameters.ASPECT_RATIO,
        "moveAndScale",
        "moveAndScaleShape"
    )
) {

    init {
        applySetRefAction(model, "perspective", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "angle", "this")
        applySetRefAction(model, "phase", "this")

        // Both modes pass view_angle to the translation and both scale tex_scale. Only the
        // position keys and the boolean flag differ: model_x/model_y with false here, tex_x/tex_y
        // with true below.
        add2xTranslation(DelegationMode.ScaleAndPanShape, "model_x", "model_y", false, "model_scale", "view_angle")
        addScaling(DelegationMode.ScaleAndPanShape, arrayOf("tex_scale"), true)

        add2xTranslation(DelegationMode.Window, "tex_x", "tex_y", true, "tex_scale", "view_angle")
        addScaling(DelegationMode.Window, arrayOf("tex_scale"), true)

        addChecked("moveAndScale")

        setPro()
    }

}
