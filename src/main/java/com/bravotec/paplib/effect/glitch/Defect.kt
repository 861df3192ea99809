/*
 * Defines the Defect effect as a locus effect whose filter comes from a lambda that runs
 * GeomBreakRGB3 on the model's pre-filter image. The init block binds nine model parameters to the
 * filter itself. It then wires gestures for two delegation modes: shape gestures drive the model_
 * keys, and window gestures drive the view_ keys. Finally the shape key is checked and the effect
 * is marked pro.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.LocusEffectType
import com.bravotec.paplib.filter.glitch.GeomBreakRGB3
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

class Defect(model: Model, fragment: FragmentMain) : LocusEffectType(model, fragment,
  "Defect",
  {
    GeomBreakRGB3.create(model.preFilter,0.8543126f, -6.346841f, 0.12585326f,10,  7046f, 50f)
  },
  Utils.MODE_0_8191,
  Utils.COUNT_1_100,
  Utils.INTENSITY_RELATIVE,
  Utils.BALANCE,
  Utils.POWER_RELATIVE,
  Utils.RANDOMSEED,
  Utils.MODEL_ANGLE_NAMED_ANGLE,
  Utils.LOCUS_MODE_WITH_CD,
  "moveAndScaleLocus",
  "moveAndScaleShape",
  "moveAndScale"
) {
  init {
    applySetRefAction(model,"mode", "this")
    applySetRefAction(model,"count", "this")
    applySetRefAction(model,"random", "this")
    applySetRefAction(model,"balance", "this")
    applySetRefAction(model,"phase", "this")
    applySetRefAction(model,"intensity", "this")
    applySetRefAction(model,"regularity", "this")
    applySetRefAction(model,"power", "this")
    applySetRefAction(model,"aspect_ratio", "this")
    add2xTranslation(DelegationMode.ScaleAndPanShape, "model_x", "model_y", true, "model_scale","model_angle")
    addScaling(DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
    // Window mode gets its own view_ keys, so its gestures and the shape gestures write different
    // parameters.
    add2xTranslation(DelegationMode.Window, "view_x", "view_y", true, "view_scale","view_angle")
    addScaling(DelegationMode.Window, arrayOf("view_scale"), true)
    addChecked("moveAndScaleShape")
    setPro()
  }

}
