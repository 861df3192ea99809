/*
 * Defines the "Quicksilver 3D" effect type over a HeightMapReflectLightGL filter built from
 * model.preFilter. The parameter list adds lighting controls such as ambient and source color,
 * gamma, shadows, specular and light-source distance and angles. The init block maps the argument
 * keys for these through applySetRefAction, binds the three gesture modes, checks "modelRotation"
 * and calls setPro. getPreviewFilter sets fixed rotation, view_scale and intensity on a copy of
 * the filter.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.perspective.HeightMapReflectLightGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class QuicksilverLight3D(model: Model) : DynamicEffectType("Quicksilver 3D", {
    create(model)
}, *arrayOf(
    Parameters.INTENSITY_RELATIVE,
    Parameters.COLOR_SCHEME,
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    Parameters.AMBIENT_COLOR,
    Parameters.SOURCE_COLOR,
    Parameters.GAMMA,
    Parameters.NORMAL_SMOOTHING,
    Parameters.SHADOWS, Parameters.SPECULAR, Parameters.LIGHT_SOURCE_DISTANCE,
    Parameters.LIGHT_SOURCE_ANGLE_X,
    Parameters.LIGHT_SOURCE_ANGLE_Y, "moveAndScale", "moveAndScaleShape", "modelRotation"
)) {
    // No "count" key is mapped here, unlike the sphere and metaballs effects, and the control list
    // offers no count parameter either.
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "gamma", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "shadows", "this")
        applySetRefAction(model, "specular", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // The gesture bindings are the same as in PlanarHeightMapLightGL: rotation and shape modes
        // both scale "model_scale", and only Window passes true and "view_scale".
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")
        setPro()
    }

    override fun getPreviewFilter() = filter.copy().apply {
        setArg("rotation_x", 0.1f)
        setArg("rotation_y", -0.4f)
        setArg("view_scale", 2.1f)
        setArg("intensity", 20f)
    }

    companion object {
        /**
         * Same leading arguments as the other factories here, with one extra 20f passed to
         * HeightMapReflectLightGL.create.
         */
        private fun create(model: Model) = HeightMapReflectLightGL.create(model.preFilter, 0.0f, 0.0f, 1.0f, 20f)
    }
}
