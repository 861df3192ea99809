/*
 * Builds a vignette group with the same name, icon, tip and effect order as VignetteGroup. Each of
 * its five effects shares one Model and fragment and is created eagerly.
 */
package com.bravotec.paplib.effect.groups

import com.bravotec.paplib.R
import com.bravotec.paplib.effect.EffectGroup
import com.bravotec.paplib.effect.color.VignetteShapeGL
import com.bravotec.paplib.effect.color.VignetteToColorGL
import com.bravotec.paplib.filter.shapes.Shapes
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain

/**
 * The entries match VignetteGroup flag for flag except Contrast, whose seventh flag is false here.
 * Flags two to five still select Brightness, Contrast, Saturation and Hue one at a time, in that
 * order.
 */
class VignetteGroupDEV(model: Model, fragment: FragmentMain) : EffectGroup(
    "Vignette",
    R.drawable.ic_vignette,
    fragment.resources.getString(R.string.tip_vignette_group),
    *arrayOf(
        VignetteShapeGL(model, fragment, "Brightness", Shapes.FALLOFF_CIRCLE, true, true, false, false, false, false, false),
        VignetteShapeGL(model, fragment, "Contrast", Shapes.FALLOFF_CIRCLE, true, false, true, false, false, false, false),
        VignetteShapeGL(model, fragment, "Saturation", Shapes.FALLOFF_CIRCLE, true, false, false, true, false, false, false),
        VignetteShapeGL(model, fragment, "Hue", Shapes.FALLOFF_CIRCLE, true, false, false, false, true, false, false),
        VignetteToColorGL(model, fragment),
    )
) {
}
