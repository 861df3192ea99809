/*
 * Defines a Quadratic effect on a continuous Mandelbrot filter whose iteration count comes from
 * the constructor. The name shows iterations minus one, so iterations = 3 gives "Quadratic 2".
 * Window and ScaleAndPanShape share a four-key translation over the model and offset positions,
 * while Offset moves the texture. The effect is marked pro only when isPro is true.
 */
package com.bravotec.paplib.effect.mirror

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.effect.delegation.Delegation4DTranslation
import com.bravotec.paplib.filter.fractal.MandelbrotContinuousGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

class QuadraticGL(model: Model, iterations: Int, isPro: Boolean) : DynamicEffectType(
    "Quadratic " + (iterations - 1),
    {
        MandelbrotContinuousGL.create(
            model.preFilter, iterations, 2.0f, 0.0f, 0.0f, 2.0f, 0.0f
        )
    },
    *arrayOf(
        Parameters.INTENSITY_RELATIVE,
        Parameters.JULIANESS,
        Parameters.MODEL_ANGLE,
        Parameters.PERSPECTIVE,
        Parameters.ASPECT_RATIO,
        "moveAndScale",
        "offset"
    )
) {

    init {
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "power", "this")
        applySetRefAction(model, "transition", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "count", "this")

        // Window and the ScaleAndPanShape block below build the same 4D translation with
        // multipliers 2 and 2. Only the last constructor argument differs: 0 here and 0.5·π (about
        // 1.571) there.
        addTranslation(
            DelegationMode.Window, Delegation4DTranslation(
                "model_x", "model_y", "offset_x", "offset_y", true, "model_scale",
                "model_angle", "transition", 0.015707964f, 0f
            )
                .setTranslationMultipliers(2f, 2f)
        )

        addTranslation(
            DelegationMode.ScaleAndPanShape, Delegation4DTranslation(
                "model_x", "model_y", "offset_x", "offset_y", true, "model_scale",
                "model_angle", "transition", 0.015707964f, (0.5f * Math.PI).toFloat()
            )
                .setTranslationMultipliers(2f, 2f)
        )

        // Offset mode drives tex_x and tex_y, and below it scales tex_scale, so it leaves the
        // model keys untouched.
        addTranslation(
            DelegationMode.Offset, "tex_x", "tex_y", true, "tex_scale"
        )

        addScaling(DelegationMode.Window, arrayOf("model_scale"), true)
        addScaling(DelegationMode.Offset, arrayOf("tex_scale"), true)
        addScaling(DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        addChecked("offset")

        if (isPro) {
            setPro()
        }
    }
}
