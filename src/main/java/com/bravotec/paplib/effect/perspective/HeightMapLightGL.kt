/*
 * Wraps a single perspective HeightMapLightingGL filter, built on model.preFilter, as the "Height
 * Map 3D" effect. Init routes source, intensity, color_scheme, phase and aspect_ratio to that
 * filter, then binds the rotation, shape and window drag modes. getPreviewFilter returns a copy
 * posed with fixed rotation, view_scale 2.1 and intensity 20.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * The class name HeightMapLightGL differs from the filter it builds, HeightMapLightingGL, and
 * HeightMapLightingSimplifiedGL uses the same title.
 */
class HeightMapLightGL(model: Model) : DynamicEffectType("Height Map 3D",
    {
        com.bravotec.paplib.filter.perspective.HeightMapLightingGL.create(model.preFilter, 0f, 0f, 1f, 5f)
    },
    *arrayOf(
        Parameters.INTENSITY_RELATIVE,
        Parameters.COLOR_SCHEME,
        Parameters.VIEW_ANGLE,
        Parameters.ASPECT_RATIO,

        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation",
    )
) {
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "phase", "this")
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

        // Window mode pans view_x/view_y with the extra true flag and view_scale, unlike the two
        // model modes above.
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
