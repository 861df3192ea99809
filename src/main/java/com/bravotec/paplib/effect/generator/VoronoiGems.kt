/*
 * Builds lit Voronoi gems around a single colour, blue by default, with 0.1, 100 and 50 as the
 * other create arguments. Regularity, dispersion, gamma, shadows and specular are each bound by
 * name to the model. Window drag and pinch move and zoom the cells, and setPro follows all
 * registration.
 */
package com.bravotec.paplib.effect.generator

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Lit Voronoi gems around a colour.
 */
class VoronoiGems(model: Model) : DynamicEffectType(
    "Voronoi Gems",
    { com.bravotec.paplib.filter.generator.VoronoiGems.create(Color.BLUE, 0.1f, 100f, 50f) },
    Parameters.COLOR1A,
    Parameters.COLOR_VARIABILITY,
    Parameters.REGULARITY,
    Parameters.DISPERSION,
    Parameters.GAMMA,
    Parameters.SHADOWS,
    Parameters.SPECULAR,
    Parameters.MODEL_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale"
) {

    init {
        // Only COLOR1A is listed as a colour here, so "color" serves a single colour, unlike in
        // the two-colour generators.
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "dispersion", "this")
        applySetRefAction(model, "gamma", "this")
        applySetRefAction(model, "shadows", "this")
        applySetRefAction(model, "specular", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The pattern moves with the drag and zooms with the pinch, following its own scale and
        // angle.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale", "model_angle")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")

        setPro()
    }
}
