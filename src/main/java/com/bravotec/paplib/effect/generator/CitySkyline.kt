/*
 * Sets up a city-skyline generator. Its create call takes only 20 and 1f, with no colour arguments
 * and no picture input, even though four colour descriptors are listed. Init binds a single
 * "color" key along with count, height, blur, reflectivity, seed, phase and aspect ratio. It then
 * adds the window drag and pinch and calls setPro() last.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * A city skyline in four colours.
 */
class CitySkyline(model: Model) : DynamicEffectType(
    "City Skyline",
    { com.bravotec.paplib.filter.generator.CitySkyline.create(20, 1f) },
    Parameters.COLOR1A,
    Parameters.COLOR2A,
    Parameters.COLOR3A,
    Parameters.COLOR4A,
    Parameters.COUNT_1_100,
    Parameters.HEIGHT,
    Parameters.BLUR,
    Parameters.REFLECTIVITY,
    Parameters.RANDOMSEED,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "count", "this")
        // The "height" and "reflectivity" keys are bound only in this generator among the effects
        // here.
        applySetRefAction(model, "height", "this")
        applySetRefAction(model, "blur", "this")
        applySetRefAction(model, "reflectivity", "this")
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
