/*
 * Assembles the glitch effect group from eight effect instances that share one Model. Four of
 * them, the LinearGhosting effects, are drawn from the overlay package rather than the glitch
 * package. All eight are built eagerly when the group is constructed.
 */
package com.bravotec.paplib.effect.groups

import com.bravotec.paplib.R
import com.bravotec.paplib.effect.EffectGroup
import com.bravotec.paplib.effect.glitch.ChannelSwapGL
import com.bravotec.paplib.effect.glitch.ColorOffsetGL
import com.bravotec.paplib.effect.glitch.RGBOffsetGL
import com.bravotec.paplib.effect.glitch.RGBWaveOffsetGL
import com.bravotec.paplib.effect.overlay.LinearGhostingColoredGL
import com.bravotec.paplib.effect.overlay.LinearGhostingDarkGL
import com.bravotec.paplib.effect.overlay.LinearGhostingGL
import com.bravotec.paplib.effect.overlay.LinearGhostingLightGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain

/**
 * Only RGBOffsetGL and RGBWaveOffsetGL are built without the fragment. The name is a literal,
 * while the tip string is read from the fragment's resources during construction. The array is
 * spread into EffectGroup's vararg in the listed order.
 */
class GlitchGroupDEV(model: Model, fragment: FragmentMain) : EffectGroup(
    "Glitch",
    R.drawable.ic_glitch,
    fragment.resources.getString(R.string.tip_glitch),
    *arrayOf(
        RGBOffsetGL(model),
        ColorOffsetGL(model, fragment),
        RGBWaveOffsetGL(model),
        LinearGhostingGL(model, fragment),
        LinearGhostingLightGL(model, fragment),
        LinearGhostingDarkGL(model, fragment),
        LinearGhostingColoredGL(model, fragment),
        ChannelSwapGL(model, fragment),
    )
)
