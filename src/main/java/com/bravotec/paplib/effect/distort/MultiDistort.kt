/*
 * Sets up the "Multi Distort" effect on LocusEffectType. Unlike the DynamicEffectType effects in
 * these files, it takes the model and the main fragment and receives its descriptors as plain
 * varargs with no array spread; init ends with setPro().
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.LocusEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class MultiDistort(model: Model, fragment: FragmentMain) : LocusEffectType(
    model,
    fragment,
    "Multi Distort",
    { com.bravotec.paplib.filter.distort.MultiDistort.create(model.preFilter, 0f, 0f, 4f / 3f, 20f, 20f) },
    Utils.INTENSITY_RELATIVE,
    Utils.RANDOMSEED,
    Utils.VARIABILITY,
    Utils.LOCUS_MODE_WITH_CD,
    "moveAndScale",
    "moveAndScaleLocus"
) {
    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "variability", "this")
        // Here translation and scaling each get an extra true argument, and translation also
        // receives the "model_scale" name.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addChecked("moveAndScale")
        setPro()
    }
}
