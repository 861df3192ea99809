/*
 * Sets up the "Swirl" distortion, the only effect here that registers two translations: window
 * moving on model_x and model_y, and shape panning on offset_x and offset_y. It also binds four
 * values and calls setPro().
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class Swirl(model: Model) : DynamicEffectType("Swirl",
    { com.bravotec.paplib.filter.distort.Swirl.create(model.preFilter, 0f, 0f, 0.75f, 40f, 25f, 20f) },
    *arrayOf(
    Utils.INTENSITY_RELATIVE,
    Utils.DAMPENING,
    Utils.POWER,
    Utils.SHADOWS,
    "moveAndScale",
    "moveAndScaleShape")) {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "shadows", "this")
        applySetRefAction(model, "power", "this")
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        add2xTranslation(DelegationMode.ScaleAndPanShape, "offset_x", "offset_y")
        // Only "moveAndScale" is passed to addChecked, although "moveAndScaleShape" is also among
        // the descriptors.
        addChecked("moveAndScale")
        setPro()
    }
}
