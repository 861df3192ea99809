/*
 * Configures wave-shaped channel offsets on model.preFilter, using the same default triples as
 * RGBOffsetGL after an angle of 0. Power, mode and phase are bound by name. The shape drag and
 * pinch move and scale the red channel through x1, y1 and scale1, with "moveAndScaleShape"
 * checked.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * Offsets the colour channels along waves at an angle; the shape drag moves and scales the red
 * channel's wave (x1, y1, scale1).
 */
class RGBWaveOffsetGL(model: Model) : DynamicEffectType(
        "RGB Wave Offset",
        {
            // Angle 0, then x, y and scale for red, green and blue.
            com.bravotec.paplib.filter.glitch.RGBWaveOffsetGL.create(
                    model.preFilter, 0f,
                    -0.015f, 0.010f, 1f,
                    0f, 0f, 1f,
                    0.010f, -0.010f, 1f)
        },
        Parameters.POWER, Parameters.MODE_0_10, Parameters.MODEL_ANGLE, "moveAndScaleShape") {
    init {
        applySetRefAction(model, "power", "this")
        applySetRefAction(model, "mode", "this")
        applySetRefAction(model, "phase", "this")
        // Both boolean flags are false here, as in RGBOffsetGL.
        add2xTranslationAndScaling(FragmentMain.DelegationMode.ScaleAndPanShape,
                "x1", "y1", "scale1", false, false)
        addChecked("moveAndScaleShape")
    }
}
