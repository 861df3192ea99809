/*
 * Defines the Radial Breaks effect around the glitch filter of the same simple name, which is why
 * that filter's class is fully qualified. A CircularManipulator on the second object layer view
 * edits the filter's model_x, model_y and model_scale. It is started when the effect is applied
 * and stopped when it is cancelled. Six model parameters are bound to the filter, and shape
 * gestures drive translation and scaling.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.model.PictureReferential
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils
import com.bravotec.paplib.ui.util.CircularManipulator

class RadialInterpolateBroken(model: Model, fragment: FragmentMain) : DynamicEffectType("Radial Breaks",
  {
    com.bravotec.paplib.filter.glitch.RadialInterpolateBroken.create(model.preFilter, 60f, 0.8f)
  },
  *arrayOf(Utils.COUNT_1_10000, Utils.ANGLE, Utils.MODEL_ANGLE, Utils.THICKNESS, "moveAndScaleShape")) {
  init {
    val circularManipulatorModel = CircularManipulator(fragment.objectLayerView2,this,"this","model_x","model_y","model_scale")
    // Start and stop are paired across apply and cancel.
    applyAction {
      circularManipulatorModel.start()
    }
    cancelAction {
      circularManipulatorModel.stop()
    }
    pictureReferential = PictureReferential.HEIGHT2
    applySetRefAction(model, "intensity", "this")
    applySetRefAction(model, "count", "this")
    applySetRefAction(model, "falloff", "this")
    applySetRefAction(model, "light_source_angle", "this")
    applySetRefAction(model, "phase", "this")
    applySetRefAction(model, "thickness", "this")
    // Neither translation nor scaling is inverted.
    add2xTranslationAndScaling(DelegationMode.ScaleAndPanShape, "model_x", "model_y", "model_scale", false, false)
    addChecked("moveAndScaleShape")
    setPro()
  }
}
