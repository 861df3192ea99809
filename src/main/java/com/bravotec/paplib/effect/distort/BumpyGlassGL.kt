/*
 * Defines bumpy glass with a single parameter, INTENSITY_RELATIVE, bound under "intensity". The
 * filter's full package name avoids the clash with this class's name.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * The picture seen through glass pressed with round bumps; negative intensity makes dents. The
 * bump grid pans and zooms with the window.
 */
class BumpyGlassGL(model: Model) : DynamicEffectType(
    "Bumpy Glass",
    { com.bravotec.paplib.filter.distort.BumpyGlassGL.create(model.preFilter, 50f, 10f) },
    Parameters.INTENSITY_RELATIVE,
    "moveAndScale"
) {

    init {
        applySetRefAction(model, "intensity", "this")
        // Both calls pass true and share model_scale, the same binding as Cells and Drops.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")
    }
}
