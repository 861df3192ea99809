/*
 * Builds the color effect group by handing EffectGroup a literal name, an icon resource, a tip
 * string read through the fragment, and sixteen effect instances. Every effect is created eagerly,
 * as soon as the group is constructed, and all of them receive the same Model object.
 */
package com.bravotec.paplib.effect.groups

import com.bravotec.paplib.R
import com.bravotec.paplib.effect.EffectGroup
import com.bravotec.paplib.effect.color.ColorReplaceGL
import com.bravotec.paplib.effect.color.ColorizeGL
import com.bravotec.paplib.effect.color.DuoToneGL
import com.bravotec.paplib.effect.color.Emphasize3GL
import com.bravotec.paplib.effect.color.EmphasizeGL
import com.bravotec.paplib.effect.color.EmphasizePaletteForChroma
import com.bravotec.paplib.effect.color.HueFanGL
import com.bravotec.paplib.effect.color.HueHillsGL
import com.bravotec.paplib.effect.color.HueTunnelGL
import com.bravotec.paplib.effect.color.PosterizePaletteGL
import com.bravotec.paplib.effect.color.PosterizeRGBLevelGL
import com.bravotec.paplib.effect.color.QuadToneGL
import com.bravotec.paplib.effect.color.SelectiveBrightnessGL
import com.bravotec.paplib.effect.color.SelectiveSaturationGL
import com.bravotec.paplib.effect.color.TriColorizeGL
import com.bravotec.paplib.effect.color.TriToneGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain

/**
 * The spread operator unpacks the array into EffectGroup's vararg parameter, so the effects arrive
 * in the order written here. Only TriColorizeGL and the three Hue effects also take the fragment.
 * The tip is resolved while the constructor runs, so the fragment's resources must be reachable at
 * that point.
 */
class ColorGroup(model: Model, fragment: FragmentMain) : EffectGroup(
    "Color",
    R.drawable.ic_colors2,
    fragment.resources.getString(R.string.tip_colorize_group),
    *arrayOf(
        EmphasizePaletteForChroma(model),
        EmphasizeGL(model),
        Emphasize3GL(model),
        ColorizeGL(model),
        TriColorizeGL(model, fragment),
        ColorReplaceGL(model),
        PosterizeRGBLevelGL(model),
        PosterizePaletteGL(model),
        DuoToneGL(model),
        TriToneGL(model),
        QuadToneGL(model),
        HueTunnelGL(model, fragment),
        HueFanGL(model, fragment),
        HueHillsGL(model, fragment),
        SelectiveSaturationGL(model),
        SelectiveBrightnessGL(model),
    )
)
