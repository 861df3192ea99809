/*
 * Registers the Quicksilver 3D effect, which renders model.preFilter as a reflective height map
 * through HeightMapReflectGL. Its slider list is HeightMapLightingGL's plus a background mode. The
 * constructor lambda calls the companion's create. The init block then links ten filter arguments
 * by string key and maps rotation, shape and window gestures, checking the rotation mode.
 * getPreviewFilter returns a copy posed at a fixed angle, zoom and intensity.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.perspective.HeightMapReflectGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * The picture as a reflective liquid-metal height map (HeightMapReflectGL).
 */
class Quicksilver3D(model: Model) : DynamicEffectType("Quicksilver 3D", {
    create(model)
},
    Parameters.INTENSITY_RELATIVE,
    Parameters.COLOR_SCHEME,
    Parameters.BACKGROUND_MODE,
    Parameters.VIEW_ANGLE,
    Parameters.DEPTH_MAP,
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
    "modelRotation"
) {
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
        // background is linked here but not in HeightMapLightingGL, which matches BACKGROUND_MODE
        // in this list.
        applySetRefAction(model, "background", "this")

        // Rotation drags turn the object, shape drags move it and window drags pan the view, as in
        // the other 3D types.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        // This pinch and the ScaleAndPanShape pinch below both write model_scale, while the window
        // pinch alone writes view_scale.
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")
        setPro()
    }

    // The preview copies the filter with a fixed tilt and zoom, leaving the live filter as it is.
    override fun getPreviewFilter(): Filter = filter.copy().apply {
        setArg("rotation_x", 0.1f)
        setArg("rotation_y", -0.4f)
        setArg("view_scale", 2.1f)
        // The copy's intensity is fixed at 20f, the same as in the other INTENSITY_RELATIVE types.
        setArg("intensity", 20f)
    }

    companion object {
        private fun create(model: Model): Filter =
            HeightMapReflectGL.create(model.preFilter, 0.0f, 0.0f, 1.0f, 20f)
    }
}
