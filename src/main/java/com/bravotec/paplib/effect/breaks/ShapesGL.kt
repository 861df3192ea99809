/*
 * Defines a shape-based displacement effect. Its factory lambda builds a displacement filter from
 * model.preFilter, the mode's string form, the scale and the offsets, then sets regularity and
 * view scale as filter arguments. The init block can add regularity and random-seed controls,
 * links named model references to this effect, and binds translation and scaling gestures twice:
 * Window mode moves model_x, model_y and model_scale, while ScaleAndPanShape mode moves view_x,
 * view_y and view_scale together with view_angle.
 */
package com.bravotec.paplib.effect.breaks

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.shapes.Shapes
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils

class ShapesGL(
    model: Model,
    name: String,
    mode: Shapes,
    showRegularityParam: Boolean = false,
    modelScale: Float = 0.05f,
    tx: Float = 0.05f,
    ty: Float = 0.0f,
    viewScale: Float = 1f,
    regularity: Float = 100f
) :
    DynamicEffectType(
        name,
        {
            /**
             * Fully qualified because the simple name ShapesGL here means this effect class, not
             * the filter factory.
             */
            val stn = com.bravotec.paplib.filter.shapes.ShapesGL.createDisplacement(
                model.preFilter,
                mode.toString(),
                modelScale, tx, ty
            )
            stn.setArg("regularity", regularity)
            stn.setArg("view_scale", viewScale)
            stn
        },
        Utils.DAMPENING_RELATIVE,
        Utils.VIEW_ANGLE,
        Utils.MODEL_ANGLE_NAMED_ANGLE,
        "moveAndScale",
        "moveAndScaleShape"
    ) {

    init {
        if (showRegularityParam) {
            addFunctionalViewGroup(Utils.REGULARITY)
            addFunctionalViewGroup(Utils.RANDOMSEED)
        }

        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "source", "this")

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "random", "this")

        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", false)
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"), false)

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "view_x", "view_y", true, "view_scale", "view_angle")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("view_scale"), true)

        addChecked("moveAndScale")
    }
}
