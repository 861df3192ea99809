/*
 * Sets up the Sierpinski pattern by asking the shapes filter for its displacement form, with the
 * shape chosen by name. Its descriptors come from Parameters.Utils rather than from Parameters
 * directly. The window mode moves and scales the model keys, while the shape mode has its own view
 * keys, so the two can be adjusted separately.
 */
package com.bravotec.paplib.effect.fractal

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.shapes.Shapes
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils

/**
 * The Sierpinski mode of the shapes filter, set up like the shape breaks (breaks.ShapesGL).
 */
class Sierpinski(model: Model) : DynamicEffectType(
    "Sierpinski",
    {
        /**
         * The shape is chosen by Shapes.SIERPINSKI.toString(), so the filter receives the enum
         * constant's string form, not the enum value.
         */
        com.bravotec.paplib.filter.shapes.ShapesGL.createDisplacement(
            model.preFilter, Shapes.SIERPINSKI.toString(), 0.05f, 0.05f, 0.0f)
    },
    Utils.DAMPENING_RELATIVE,
    Utils.VIEW_ANGLE,
    Utils.MODEL_ANGLE_NAMED_ANGLE,
    "moveAndScale",
    "moveAndScaleShape"
) {

    init {
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")

        // The window translation and scaling pass false where the ScaleAndPanShape pair below
        // passes true. The window translation also names no scale or angle key.
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", false)
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("model_scale"), false)
        // The shape mode works on view_x, view_y, view_scale and view_angle, so it never touches
        // the model_ keys that the window mode sets.
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "view_x", "view_y", true, "view_scale", "view_angle")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("view_scale"), true)

        addChecked("moveAndScale")
    }
}
