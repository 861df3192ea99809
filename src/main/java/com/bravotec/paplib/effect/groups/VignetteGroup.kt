/*
 * Builds the vignette group from four falloff-circle shape effects plus one VignetteToColorGL
 * effect. All five share one Model and fragment and are created eagerly.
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
 * All four VignetteShapeGL entries use Shapes.FALLOFF_CIRCLE with the first flag true. Flags two
 * to five are set one at a time, following the label order Brightness, Contrast, Saturation, Hue.
 * The seventh flag is true only for Contrast.
 */
class VignetteGroup(model: Model, fragment: FragmentMain) : EffectGroup(
    "Vignette",
    R.drawable.ic_vignette,
    fragment.resources.getString(R.string.tip_vignette_group),
    *arrayOf(
        VignetteShapeGL(model, fragment, "Brightness", Shapes.FALLOFF_CIRCLE, true, true, false, false, false, false, false),
        VignetteShapeGL(model, fragment, "Contrast", Shapes.FALLOFF_CIRCLE, true, false, true, false, false, false, true),
        VignetteShapeGL(model, fragment, "Saturation", Shapes.FALLOFF_CIRCLE, true, false, false, true, false, false, false),
        VignetteShapeGL(model, fragment, "Hue", Shapes.FALLOFF_CIRCLE, true, false, false, false, true, false, false),
        VignetteToColorGL(model, fragment),
    )
) {
}
