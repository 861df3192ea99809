/*
 * Configures portals over the picture, built on model.preFilter with 0.25, 50 and 3 as defaults.
 * Intensity, count and random seed are bound by name, then the window drag and pinch move and zoom
 * the portals.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Round portals over the picture, each opening on another place of it; the portals pan and zoom
 * with the window.
 */
class Portals(model: Model) : DynamicEffectType(
    "Portals",
    { com.bravotec.paplib.filter.glitch.Portals.create(model.preFilter, 0.25f, 50f, 3) },
    Parameters.INTENSITY,
    Parameters.COUNT_1_10,
    Parameters.RANDOMSEED,
    Parameters.MODEL_ANGLE,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "phase", "this")

        // Unlike in the generators, no angle name is passed here, although MODEL_ANGLE is among
        // the controls.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
