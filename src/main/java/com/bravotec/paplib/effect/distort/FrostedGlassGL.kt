/*
 * Builds the frosted-glass effect entry. The constructor passes DynamicEffectType a display name,
 * a lambda that creates the filter over model.preFilter, the parameter descriptors and the
 * "moveAndScale" mode string. The filter class is written with its full package because, inside
 * this class, the bare name FrostedGlassGL means the effect itself. Init binds five parameter keys
 * to this effect, then registers the window drag and pinch.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * The picture seen through frosted glass; the grain pans and zooms with the window.
 */
class FrostedGlassGL(model: Model) : DynamicEffectType(
    "Frosted Glass",
    { com.bravotec.paplib.filter.distort.FrostedGlassGL.create(model.preFilter, 100f, 50f, 0.05f) },
    Parameters.INTENSITY,
    Parameters.REGULARITY,
    Parameters.PERTURBATION,
    Parameters.RADIUS_VARIABILITY,
    Parameters.RANDOMSEED,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "perturbation", "this")
        applySetRefAction(model, "radius", "this")
        applySetRefAction(model, "random", "this")
        // This translation is given the same "model_scale" key that the addScaling call below
        // changes, so panning and zooming in the window work on one shared key.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")
    }
}
