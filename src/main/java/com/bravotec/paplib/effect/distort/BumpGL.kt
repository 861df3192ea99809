/*
 * Defines the bump lens on the distort package's BumpGL, written with its full name because it
 * shares this class's name. The lens is moved and scaled through window gestures.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * A bump or dent under a movable lens; negative intensity dents the picture.
 */
class BumpGL(model: Model) : DynamicEffectType(
    "Bump",
    { com.bravotec.paplib.filter.distort.BumpGL.create(model.preFilter, 0f, 0f, 0.75f, 50f, 0f) },
    Parameters.INTENSITY_RELATIVE,
    Parameters.DAMPENING,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        // Unlike the grid effects, the translation gets no flag and no scale key, and the scaling
        // gets no flag.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
