/*
 * Presents a "Height Map 3D" effect that builds the perspective HeightMapLightingGLTest2 filter,
 * imported directly, on model.preFilter. It mirrors HeightMapLightingGLTest1 in three ways: its
 * control list (minus BACKGROUND_IMAGE), the eight args init routes to the filter, and the
 * rotation, shape and window drag bindings. getPreviewFilter poses a copy with rotation 0.1/-0.4,
 * view_scale 2.1 and intensity 20.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.perspective.HeightMapLightingGLTest2
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * Shares the "Height Map 3D" title with HeightMapLightGL, though it builds a different filter
 * class.
 */
class HeightMapLightingSimplifiedGL(model: Model) : DynamicEffectType(
    "Height Map 3D",
    {
        HeightMapLightingGLTest2.create(model.preFilter, 0f, 0f, 1f, 5f)
    },
    *arrayOf(
        Parameters.INTENSITY_RELATIVE,
        Parameters.COLOR_SCHEME,
        Parameters.VIEW_ANGLE,
        Parameters.ASPECT_RATIO,
        Parameters.AMBIENT_COLOR,
        Parameters.SOURCE_COLOR,
        Parameters.GAMMA,
        Parameters.SURFACE_SMOOTHNESS,
        Parameters.NORMAL_SMOOTHING,
        Parameters.SHADOWS,
        Parameters.SPECULAR,
        Parameters.LIGHT_SOURCE_DISTANCE,
        Parameters.LIGHT_SOURCE_ANGLE_X,
        Parameters.LIGHT_SOURCE_ANGLE_Y,

        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation",
    )
) {
    init {
        // Every target is "this" because the factory builds one filter and registers no extra
        // refs.
        applySetRefAction(model, "source", "this")

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "gamma", "this")

        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "shadows", "this")
        applySetRefAction(model, "specular", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // ModelRotation and ScaleAndPanShape both scale model_scale; they differ only in the
        // translation pair they move.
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

        // addChecked takes "modelRotation", one of the mode names at the end of the control list.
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
