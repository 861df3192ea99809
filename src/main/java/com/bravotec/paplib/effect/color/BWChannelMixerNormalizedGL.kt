/*
 * Defines a black-and-white channel-mixer effect: its filter desaturates model.preFilter in
 * NORMALIZED mode with fixed values 100, 0, 20 and 100, it shows intensity and red, green and blue
 * controls, links intensity and color references, and marks itself pro.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.color.ChannelDesaturateGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters.Utils

class BWChannelMixerNormalizedGL(model: Model) :
    DynamicEffectType(
        "Channel mix B&W",
        {
            ChannelDesaturateGL.create(
                model.preFilter,
                100f, 0f, 20f, 100f,
                ChannelDesaturateGL.NORMALIZED)
        },
        Utils.INTENSITY, Utils.RED, Utils.GREEN, Utils.BLUE
    ) {
    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color", "this")

        setPro()
    }
}
