/*
 * Defines the "Height Map Test1 3D" effect around a single perspective HeightMapLightingGLTest1
 * filter, built on model.preFilter with 5f after the shared 0f, 0f, 1f. Init sends the source,
 * intensity, colour, gamma, phase, shadows, specular and aspect_ratio args to that filter. It then
 * binds the rotation, shape-pan and window drag modes to their argument pairs and scale, and
 * checks "modelRotation". getPreviewFilter works on a copy with fixed rotation, view_scale 2.1 and
 * intensity 20.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class HeightMapLightingGLTest1(model: Model) : DynamicEffectType(
    "Height Map Test1 3D",
    {
        com.bravotec.paplib.filter.perspective.HeightMapLightingGLTest1.create(model.preFilter, 0f, 0f, 1f, 5f)
    },
    *arrayOf(
        Parameters.INTENSITY_RELATIVE,
        Parameters.COLOR_SCHEME,
        Parameters.VIEW_ANGLE,
        Parameters.BACKGROUND_IMAGE,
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
        applySetRefAction(model, "source", "this")

        // Some listed controls, such as LIGHT_SOURCE_DISTANCE and the light source angles, get no
        // applySetRefAction call of their own here.
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "gamma", "this")

        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "shadows", "this")
        applySetRefAction(model, "specular", "this")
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

    // The preview pose (rotation 0.1/-0.4, view_scale 2.1, intensity 20) is set on filter.copy()
    // rather than on filter.
    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f)
            filter.setArg("rotation_y", -0.4f)
            filter.setArg("view_scale", 2.1f)
            filter.setArg("intensity", 20f)
            return filter
        }
}
