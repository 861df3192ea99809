/*
 * Registers the Mirrored Polar effect type on filter.polar.PolarGL, fed by the model's preFilter.
 * Its set-up matches MirroredPlanetGL: applySetRefAction with target "this" for intensity,
 * dampening, blend and phase, then drags on model_x/model_y and tex_x/tex_y, pinches on tex_scale
 * and model_scale, and offset as the checked mode.
 */
package com.bravotec.paplib.effect.polar

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * PolarGL with its mirror flag set, so the wrapped picture meets itself without a seam.
 */
class MirroredPolarGL(model: Model): DynamicEffectType(
        "Mirrored Polar", { createFilter(model) },
        Parameters.INTENSITY_RELATIVE, Parameters.DAMPENING, Parameters.BLEND, Parameters.MODEL_ANGLE,
        "moveAndScale", "offset") {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "blend", "this")
        applySetRefAction(model, "phase", "this")

        // Same set-up as Spiral2GL: the window drag moves the centre and the pinch zooms the
        // texture; the offset mode pans the texture at the texture's own scale.
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", false)
        addScaling(FragmentMain.DelegationMode.Window, "tex_scale")
        add2xTranslation(FragmentMain.DelegationMode.Offset, "tex_x", "tex_y", true, "tex_scale")
        // Window pinches zoom tex_scale, but Offset pinches change model_scale instead.
        addScaling(FragmentMain.DelegationMode.Offset, "model_scale")
        addChecked("offset")
    }
}

/**
 * Private at file level, so it does not clash with the createFilter of the other effect files in
 * this package. The final true is all that sets it apart from PolarGL.kt's call.
 */
private fun createFilter(model: Model): Filter =
        com.bravotec.paplib.filter.polar.PolarGL.create(
                model.preFilter, 0f, 0f, 0.75f, 0f, 0f, true)
