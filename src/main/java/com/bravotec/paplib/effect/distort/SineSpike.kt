/*
 * Sets up the "Spike" effect from RGBWaveOffsetGL in the glitch package, created with the integer
 * 2 and ten fixed floats. Init binds phase and power and registers shape panning rather than
 * window moving.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.glitch.RGBWaveOffsetGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class SineSpike(model: Model) : DynamicEffectType(
    "Spike",
    { RGBWaveOffsetGL.create(model.preFilter, 2, 0f, 0f, 0.4f, 0.1f, 0f, 0f, 0.1f, 0f, 0f, 0.1f) },
    *arrayOf(
        Utils.MODEL_ANGLE_NAMED_ANGLE,
        Utils.POWER_RELATIVE,
        "moveAndScaleShape"
    )
) {
    init {
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "power", "this")
        // A single call registers translation and scaling together on x1, y1 and scale1, with two
        // false flags.
        add2xTranslationAndScaling(DelegationMode.ScaleAndPanShape,
                "x1", "y1", "scale1", false, false
            )
        addChecked("moveAndScaleShape")
        setPro()
    }
}
