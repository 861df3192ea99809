/*
 * Registers the Spiral A effect type on filter.polar.Spiral1GL, fed by the model's preFilter.
 * applySetRefAction with target "this" covers count, phase and intensity. Window mode drags
 * model_x/model_y and pinches tex_scale, Offset mode drags tex_x/tex_y at tex_scale and pinches
 * model_scale, and offset is marked checked. Unlike Spiral3GL and Spiral4GL, no setPro call is
 * made.
 */
package com.bravotec.paplib.effect.polar

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * Spiral over the picture. The filter takes the arguments of Spiral2GL's eight-argument create
 * (as Shapes.spiralify calls it).
 */
class Spiral1GL(model: Model): DynamicEffectType(
        "Spiral A", { createFilter(model) },
        Parameters.INTENSITY_RELATIVE, Parameters.MODEL_ANGLE, Parameters.COUNT_1_1000,
        "moveAndScale", "offset") {
    init {
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "intensity", "this")

        // Same set-up as Spiral2GL: the window drag moves the centre and the pinch zooms the
        // texture; the offset mode pans the texture at the texture's own scale.
        add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", false)
        addScaling(FragmentMain.DelegationMode.Window, "tex_scale")
        add2xTranslation(FragmentMain.DelegationMode.Offset, "tex_x", "tex_y", true, "tex_scale")
        addScaling(FragmentMain.DelegationMode.Offset, "model_scale")
        addChecked("offset")
    }
}

/**
 * This is the eight-argument form named in the class comment: five numbers, then 4f, then the
 * false flag.
 */
private fun createFilter(model: Model): Filter =
        com.bravotec.paplib.filter.polar.Spiral1GL.create(
                model.preFilter, 0f, 0f, 0.75f, 0f, 0f, 4f, false)
