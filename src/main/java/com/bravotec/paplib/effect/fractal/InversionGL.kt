/*
 * Sets up inversion in a circle. CircleInversionGL is imported directly because its name does not
 * clash with this class. Init binds intensity and dampening by key and registers the window drag
 * and pinch.
 */
package com.bravotec.paplib.effect.fractal

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.distort.CircleInversionGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * Inversion of the picture in a movable circle; the filter is CircleInversionGL.
 */
class InversionGL(model: Model) : DynamicEffectType(
    "Inversion",
    { CircleInversionGL.create(model.preFilter, 0f, 0f, 0.5f, 50f, 0f) },
    Parameters.INTENSITY_RELATIVE,
    Parameters.DAMPENING,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        // Unlike the other effects here, the translation and scaling use the shorter calls, with
        // no boolean flag and no scale key passed to the translation.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
