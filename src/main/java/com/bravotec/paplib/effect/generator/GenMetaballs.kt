/*
 * Sets up a flat metaball generator. Its filter is created from Color.BLACK, Color.WHITE and four
 * numbers, without model.preFilter. Init binds ten keys, including hardness, variability,
 * sub_aspect_ratio and the "random" seed key. It then registers the window drag and pinch on the
 * model keys, marks "moveAndScale" checked and calls setPro().
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Flat metaballs of two colours.
 */
class GenMetaballs(model: Model) : DynamicEffectType(
    "Metaballs",
    { com.bravotec.paplib.filter.generator.GenMetaballs.create(Color.BLACK, Color.WHITE, 0f, 0.2f, 50f, 50f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.COLOR_VARIABILITY,
    Parameters.INTENSITY,
    Parameters.HARDNESS,
    Parameters.DAMPENING,
    Parameters.BALANCE,
    Parameters.VARIABILITY,
    Parameters.SUB_ASPECT_RATIO,
    Parameters.RANDOMSEED,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "hardness", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "balance", "this")
        applySetRefAction(model, "variability", "this")
        // "sub_aspect_ratio" is a separate key from "aspect_ratio", which is bound three lines
        // below and matches the ASPECT_RATIO descriptor.
        applySetRefAction(model, "sub_aspect_ratio", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        // The pinch and the drag above both name model_scale.
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")

        setPro()
    }
}
