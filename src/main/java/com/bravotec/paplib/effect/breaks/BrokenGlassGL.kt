/*
 * Defines the broken-glass break on CellsWithRotationGL. The filter is built only when the lambda
 * runs, and model.preFilter is read at that moment. The init block binds each parameter's ref key
 * to the filter itself and ties the shard pattern to window pans and zooms.
 */
package com.bravotec.paplib.effect.breaks

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.glitch.CellsWithRotationGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * The picture as broken glass: shards, each showing its piece of the picture turned a little; the
 * filter is CellsWithRotationGL. The shards pan and zoom with the window, as the cells of CellsGL.
 */
class BrokenGlassGL(model: Model) : DynamicEffectType(
    "Broken Glass",
    { CellsWithRotationGL.create(model.preFilter, 100f, 50f, 0.15f) },
    Parameters.INTENSITY,
    Parameters.DISTORTION,
    Parameters.REGULARITY,
    Parameters.PERTURBATION,
    Parameters.PIXELATION,
    Parameters.RANDOMSEED,
    Parameters.MODEL_ANGLE,
    "moveAndScale"
) {

    init {
        // The ref keys follow the parameter list in order, so "random" and "phase" stand beside
        // RANDOMSEED and MODEL_ANGLE; "this" targets the filter, not a ref added to it.
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "distortion", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "perturbation", "this")
        applySetRefAction(model, "pixelation", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "phase", "this")

        // Translation and scaling share the model_scale key and both pass true, the same pairing
        // the other window-tied grids here use.
        add2xTranslation(DelegationMode.Window, "model_x", "model_y", true, "model_scale")
        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)

        addChecked("moveAndScale")
    }
}
