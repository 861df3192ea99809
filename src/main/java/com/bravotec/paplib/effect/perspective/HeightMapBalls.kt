/*
 * Sets up the "Sphere Surface" effect from two filters. One is a blur of model.preFilter; the
 * other is a perspective HeightMapBalls filter that also reads model.preFilter and takes the blur
 * as its source2 input. The blur is registered as ref "blur", so the init block can point the
 * "blur" and "depth" model args at it while every other arg goes to the main filter via "this".
 * Drag modes are bound as in the other perspective effects, and getPreviewFilter adds a fixed
 * intensity to the usual preview pose.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class HeightMapBalls(model: Model) : DynamicEffectType(
    "Sphere Surface",
    {
        /**
         * The blur is created before the main filter so the apply block below can wire it in as
         * source2 and as a ref.
         */
        val blur = makeBlur(model, model.preFilter, 25f)

        com.bravotec.paplib.filter.perspective.HeightMapBalls.create(
            model.preFilter,
            0f, 0f, 1f,
            8f, 120f
        ).apply {
            setArg("source2", blur)
            // addRef names the blur "blur", the same key that the "blur" and "depth"
            // applySetRefAction calls in init pass as their target.
            addRef("blur", blur)
        }
    },
    *arrayOf(
        Parameters.INTENSITY_RELATIVE,
        Parameters.SMOOTHING,
        Parameters.VIEW_ANGLE,
        Parameters.DEPTH_MAP2,
        Parameters.BACKGROUND_IMAGE,
        Parameters.ASPECT_RATIO,
        Parameters.OBJECT_COLOR,
        Parameters.SOURCE_COLOR,
        Parameters.SPECULAR,
        Parameters.RESOLUTION_AS_COUNT,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation",
    )
) {
    init {
        applySetRefAction(model, "source", "this")

        // Both of these args target the blur ref rather than the main filter.
        applySetRefAction(model, "blur", "blur")
        applySetRefAction(model, "depth", "blur")

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "specular", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "gamma", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "glow", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        add2xTranslation(
            FragmentMain.DelegationMode.ModelRotation,
            "rotation_x", "rotation_y"
        )
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        add2xTranslation(
            FragmentMain.DelegationMode.ScaleAndPanShape,
            "model_x", "model_y"
        )
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        add2xTranslation(
            FragmentMain.DelegationMode.Window,
            "view_x", "view_y", true,
            "view_scale"
        )
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)

        addChecked("modelRotation")
    }

    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f)
            filter.setArg("rotation_y", -0.4f)
            filter.setArg("view_scale", 2.1f)
            filter.setArg("intensity", 20f)
            return filter
        }
}
