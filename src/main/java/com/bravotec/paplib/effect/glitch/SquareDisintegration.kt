/*
 * Defines the Disintegrate effect as a locus effect over the glitch filter of the same simple
 * name, hence the fully qualified filter class. Eleven model parameters are bound to the filter
 * itself. Window-mode gestures drive model_x, model_y, model_scale and model_angle, and the single
 * moveAndScale key is checked.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.LocusEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class SquareDisintegration(model: Model, fragment: FragmentMain) : LocusEffectType(
    model, fragment,
    "Disintegrate",
    {
      com.bravotec.paplib.filter.glitch.SquareDisintegration
        .create(model.preFilter, 10, 100f, 50f, 15f, 15f, 0f, 100f, 100f)
    },
    Utils.INTENSITY_RELATIVE,
    Utils.DAMPENING_RELATIVE,
    Utils.ANGLE,
    Utils.COLOR1A_PRO,
    Utils.MODEL_ANGLE,
    Utils.REGULARITY,
    Utils.RANDOMSEED,
    "moveAndScale",
) {
  init {
    applySetRefAction(model, "count", "this")
    applySetRefAction(model, "phase", "this")
    applySetRefAction(model, "variability", "this")
    applySetRefAction(model, "regularity", "this")
    applySetRefAction(model, "intensity", "this")
    applySetRefAction(model, "color", "this")
    applySetRefAction(model, "random", "this")

    applySetRefAction(model, "radius", "this")
    applySetRefAction(model, "perturbation", "this")
    applySetRefAction(model, "pixelation", "this")
    applySetRefAction(model, "dampening", "this")

    // Window gestures here write the model_ keys directly rather than separate view_ keys.
    add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale","model_angle")
    addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
    addChecked("moveAndScale")
  }
}
