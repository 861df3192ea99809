package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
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
 * @propertyName reflectivity
 * @propertyDescription Specifies the contribution of background.
 *
 * @propertyName background
 * @propertyDescription Specifies the background type.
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
 * @propertyName color_a
 * @propertyDescription Object uniform color (used when source is absent).
 *
 * @propertyName color_b
 * @propertyDescription Glow color used when via reflectivity.
 *
 * @propertyName color_c
 * @propertyDescription Background color used via reflectivity.
 *
 * @propertyName rotation_x
 * @propertyDescription Model rotation on x axis (rotating around line {x=z=0}).
 *
 * @propertyName rotation_y
 * @propertyDescription Model rotation on y axis
 *
 * @propertyName model_x
 * @propertyDescription Move object on x axis (actual position on screen depends on aspect ratio and view angle).
 *
 * @propertyName model_y
 * @propertyDescription Move object on y axis.
 *
 * @propertyName model_scale
 * @propertyDescription Model size (1.0 = cube just fits the default field of view).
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
class CubeGL(model: Model) : DynamicEffectType(
    "Cube 3D",
    { com.bravotec.paplib.filter.perspective.CubeGL.create(model.preFilter, 0.0f, 0.0f, 1.0f) },
    *arrayOf(
        Parameters.INTENSITY,
        Parameters.REFLECTIVITY,
        Parameters.BACKGROUND_MODE,
        Parameters.VIEW_ANGLE,
        Parameters.ASPECT_RATIO,
        Parameters.OBJECT_COLOR,
        Parameters.GLOW_COLOR,
        Parameters.BACKGROUND_COLOR,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation"
    )
) {

    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "reflectivity", "this")
        applySetRefAction(model, "background", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "color", "this")

        // In rotation mode a two-axis drag becomes rotation_x and rotation_y, and pinching changes
        // model_scale.
        add2xTranslation(DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        // Shape mode moves the cube itself, while Window mode below moves and zooms the view
        // through view_x, view_y and view_scale.
        add2xTranslation(DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        add2xTranslation(DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(DelegationMode.Window, arrayOf("view_scale"), true)

        // "moveAndScaleShape" starts checked, so dragging moves the cube by default rather than
        // rotating it.
        addChecked("moveAndScaleShape")
    }

    // This works on a copy so the live filter keeps its arguments; the fixed tilt of 0.1 and -0.4
    // with view_scale 2.1 gives the thumbnail a visible 3D view.
    override fun getPreviewFilter(): Filter {
        val filter = filter.copy()
        filter.setArg("rotation_x", 0.1f)
        filter.setArg("rotation_y", -0.4f)
        filter.setArg("view_scale", 2.1f)

        return filter
    }

}
