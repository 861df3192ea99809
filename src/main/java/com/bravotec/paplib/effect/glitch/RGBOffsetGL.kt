/*
 * Configures an RGB channel offset on model.preFilter, with vignetting as its only listed control.
 * Init binds vignetting and lets the shape drag and pinch move and scale the red channel through
 * x1, y1 and scale1.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * Offsets the red, green and blue channels from each other; the shape drag moves and scales the
 * red channel (x1, y1, scale1).
 */
class RGBOffsetGL(model: Model) : DynamicEffectType(
        "RGB Offset",
        {
            // Each triple is x, y and scale of one channel: red, green, blue.
            com.bravotec.paplib.filter.color.RGBOffsetGL.create(
                    model.preFilter, 0f,
                    -0.015f, 0.010f, 1f,
                    0f, 0f, 1f,
                    0.010f, -0.010f, 1f)
        },
        Parameters.VIGNETTING, "moveAndScaleShape") {
    init {
        applySetRefAction(model, "vignetting", "this")
        // By default the green triple is 0, 0, 1, so green stays put while red sits at -0.015,
        // 0.010 and blue at 0.010, -0.010.
        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape,
                "x1", "y1", "scale1", false, false)
        addChecked("moveAndScaleShape")
    }
}
