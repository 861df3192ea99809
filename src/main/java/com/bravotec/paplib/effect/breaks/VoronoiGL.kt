/*
 * Defines a Voronoi break whose display name and distribution mode both come from the caller. The
 * lambda captures the mode string and passes it into the filter's create call each time it builds
 * a filter. Window gestures pan and scale the pattern.
 */
package com.bravotec.paplib.effect.breaks

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Voronoi breaks; the caller names the entry and picks the filter's distribution mode
 * ("SPIRAL", "INLINE"), so one class serves several entries of the break group.
 */
class VoronoiGL(model: Model, name: String, mode: String) : DynamicEffectType(
    name,
    { com.bravotec.paplib.filter.distort.VoronoiGL.create(model.preFilter, mode, 100f, 50f, 0.15f) },
    Parameters.INTENSITY,
    Parameters.DISTORTION,
    Parameters.REGULARITY,
    Parameters.PERTURBATION,
    Parameters.PIXELATION,
    Parameters.MODEL_ANGLE,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "distortion", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "perturbation", "this")
        applySetRefAction(model, "pixelation", "this")
        // Unlike Cells and Broken Glass, there is no random-seed parameter and no "random" key;
        // "phase" comes last and stands beside MODEL_ANGLE.
        applySetRefAction(model, "phase", "this")

        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
