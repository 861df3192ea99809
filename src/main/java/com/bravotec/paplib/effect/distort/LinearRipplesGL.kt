/*
 * Sets up the "Linear Ripples" distortion from a filter factory with fixed start values and
 * descriptors for intensity, perspective and angle; init binds four named values and registers
 * window moving and scaling.
 */
package com.bravotec.paplib.effect.distort

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters.Utils

/**
 * The factory's last argument, Math.PI.toFloat() / 6, evaluates to about 0.5236.
 */
class LinearRipplesGL(model: Model) : DynamicEffectType(
    "Linear Ripples",
    { com.bravotec.paplib.filter.distort.LinearRipplesGL.create(model.preFilter, 0f, 0f, 0.75f, 20f, Math.PI.toFloat() / 6) },
    *arrayOf(
        Utils.INTENSITY_RELATIVE,
        Utils.PERSPECTIVE,
        Utils.MODEL_ANGLE,
        "moveAndScale"
    )
) {
    init {
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "perspective", "this")
        add2xTranslation(DelegationMode.Window, "model_x", "model_y")
        addScaling(DelegationMode.Window, arrayOf("model_scale"))
        addChecked("moveAndScale")
    }
}
