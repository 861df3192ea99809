package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.paplib.filter.perspective.Background3DGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

/**
 * 3D cube
 *
 * @propertyName source
 * @propertyDescription Image on the cube faces.
 *
 * @propertyName intensity
 * @propertyDescription Image opacity on cube faces.
 *
 * @propertyName aspect_ratio
 * @propertyDescription Model aspect ratio (relative to default view).
 *
 * @propertyName phase
 * @propertyDescription Global phase.
 *
 * @propertyName view_angle
 * @propertyDescription Field of view.
 *
 * @propertyName rotation_x
 * @propertyDescription Model rotation on x axis (rotating around line {x=z=0}).
 *
 * @propertyName rotation_y
 * @propertyDescription Model rotation on y axis
 *
 * @propertyName view_x
 * @propertyDescription Move image on x axis (actual position on screen depends on aspect ratio and view angle)
 *
 * @propertyName view_y
 * @propertyDescription Move image on y axis.
 *
 * @propertyName view_scale
 * @propertyDescription Image size (1.0 = cube just fits the default field of view).
 *
 */
class CubeMapGL(model: Model) : DynamicEffectType(
    "Cube Map",
    { Background3DGL.create(model.preFilter, Constants.BOX_MAP, 0.0f, 0.0f, 1.0f) },
    *arrayOf(
        Parameters.VIEW_ANGLE,
        Parameters.ASPECT_RATIO,
        "moveAndScale",
        "modelRotation"
    )
) {

    // Only the source, count, intensity, phase and aspect ratio references are taken from the
    // model.
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        // There is no model position here, so the rotation-mode pinch changes view_scale rather
        // than a model scale.
        add2xTranslation(DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(DelegationMode.ModelRotation, arrayOf("view_scale"), true)

        add2xTranslation(DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(DelegationMode.Window, arrayOf("view_scale"), true)

        // Rotation starts checked, so dragging turns the cube map by default.
        addChecked("modelRotation")
    }

    // The preview uses a copy with the same fixed rotation and scale as CubeGL, leaving the live
    // filter unchanged.
    override fun getPreviewFilter(): Filter {
        val filter = filter.copy()
        filter.setArg("rotation_x", 0.1f)
        filter.setArg("rotation_y", -0.4f)
        filter.setArg("view_scale", 2.1f)

        return filter
    }

}
