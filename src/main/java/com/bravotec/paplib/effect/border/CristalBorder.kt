/*
 * Defines the "Cristal border" effect, whose generator builds a CristalBorderGL filter on the
 * model's preFilter with Color.BLACK and 15f. The effect exposes thickness, colour, seed and
 * aspect-ratio parameters.
 */
package com.bravotec.paplib.effect.border

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.border.CristalBorderGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class CristalBorder(model: Model) : DynamicEffectType(
        "Cristal border",
        { CristalBorderGL.create(model.preFilter, Color.BLACK, 15f) },
        Parameters.Utils.THICKNESS, Parameters.Utils.COLOR1A,
        Parameters.Utils.RANDOMSEED,
        Parameters.Utils.ASPECT_RATIO,
        "moveAndScale",
        "offset"
)
{
    // Links four filter arguments to the model, then binds the Window and Offset delegation modes
    // to separate pan and scale arguments.
    init {
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "thickness", "this")

        // Window mode moves tex_x/tex_y and Offset mode moves model_x/model_y, so each gesture
        // edits its own coordinates and scale.
        add2xTranslation(FragmentMain.DelegationMode.Window, "tex_x", "tex_y", true, "tex_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("tex_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Offset, "model_x", "model_y", true, "model_scale")
        addScaling(FragmentMain.DelegationMode.Offset, arrayOf("model_scale"), true)
        addChecked("offset")
    }
}
