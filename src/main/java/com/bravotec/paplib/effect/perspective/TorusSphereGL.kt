/*
 * Defines the "Torus Sphere 3D" effect. It has more controls than the other perspective effects:
 * reflectivity, radius, background mode and three colour parameters. A lambda builds the filter
 * from model.preFilter. The init block links nine argument names to the model, maps rotation,
 * position and scale names onto three delegation modes, and marks the effect with setPro.
 * getPreviewFilter poses a copy for the preview but, unlike the others, leaves intensity
 * unchanged.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class TorusSphereGL(model: Model) :
    com.bravotec.paplib.effect.DynamicEffectType(
        "Torus Sphere 3D",
        {
            /**
             * This factory takes a single float after the two zeros, while the cube factory takes
             * 1.0f and 5.0f.
             */
            com.bravotec.paplib.filter.perspective.TorusSphereGL.create(
                model.preFilter, 0f, 0f, 1.0f
            )
        },
        Parameters.Utils.INTENSITY,
        Parameters.Utils.REFLECTIVITY,
        Parameters.Utils.RADIUS,
        Parameters.Utils.BACKGROUND_MODE,
        Parameters.Utils.VIEW_ANGLE,
        Parameters.Utils.ASPECT_RATIO,
        Parameters.Utils.OBJECT_COLOR,
        Parameters.Utils.GLOW_COLOR,
        Parameters.Utils.BACKGROUND_COLOR,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation"
    ) {

    init {
        applySetRefAction(model, "source", "this")
        // Nine names are linked here, including count, reflectivity, background, radius and color,
        // which correspond to the extra entries in the parameter list.
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "reflectivity", "this")
        applySetRefAction(model, "background", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "radius", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "color", "this")
        // The delegation setup is the same as in the other perspective effects, and both the
        // ModelRotation and ScaleAndPanShape scaling calls use model_scale.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        // view scale
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // Turn on model rotation
        addChecked("modelRotation")
        // Among these effects, setPro is called only here and in StatisticalCubeGL, after all
        // bindings are made.
        setPro()
    }

    override fun getPreviewFilter(): Filter {
        // Only rotation and view scale are set on the copy; intensity keeps the value held by the
        // copied filter.
        val f = this.filter.copy()
        // Set view_scale and model rotation
        f.setArg("rotation_x", 0.1f)
        f.setArg("rotation_y", -0.4f)
        f.setArg("view_scale", 2.1f)
        return f
    }
}
