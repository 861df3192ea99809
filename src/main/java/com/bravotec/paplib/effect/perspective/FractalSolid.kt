/*
 * Defines the Fractal Solid effect, a 3D filter built from the model's pre-filter with create
 * arguments 0, 0 and 1. It exposes a long list of lighting, colour, background and view
 * parameters. The init block links many model properties by the reference "this". It then gives
 * each of three gesture modes its own pair of keys: ModelRotation turns rotation_x and rotation_y,
 * ScaleAndPanShape moves model_x and model_y, and Window moves view_x and view_y. The effect is
 * always marked pro.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain.DelegationMode
import com.bravotec.paplib.ui.Parameters

class FractalSolid(model: Model) : DynamicEffectType(
    "Fractal Solid",
    { com.bravotec.paplib.filter.perspective.FractalSolid.create(model.preFilter, 0.0f, 0.0f, 1.0f) },
    *arrayOf(
        Parameters.COUNT_1_10,
        Parameters.ASPECT_RATIO,
        Parameters.MODE_0_4095,
        Parameters.COLOR_SCHEME,
        Parameters.SPECULAR,
        Parameters.VARIABILITY,
        Parameters.RANDOMSEED,
        Parameters.THICKNESS,
        Parameters.ANGLE,
        Parameters.FOG,
        Parameters.GLOW,
        Parameters.GLOW_COLOR,
        Parameters.AMBIENT_COLOR,
        Parameters.SOURCE_COLOR,
        Parameters.TEXTURE_SCALE,
        Parameters.BACKGROUND_IMAGE,
        Parameters.BACKGROUND_MODE,
        Parameters.BACKGROUND_STYLE,
        Parameters.VIEW_ANGLE,
        Parameters.LIGHT_SOURCE_ANGLE_X,
        Parameters.LIGHT_SOURCE_ANGLE_Y,
        Parameters.GAMMA,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation"
    )
) {

    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "reflectivity", "this")
        applySetRefAction(model, "background", "this")

        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "balance", "this")
        applySetRefAction(model, "detail", "this")
        applySetRefAction(model, "gamma", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        applySetRefAction(model, "radius", "this")
        applySetRefAction(model, "scale", "this")
        applySetRefAction(model, "light", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "variability", "this")
        applySetRefAction(model, "specular", "this")
        applySetRefAction(model, "background", "this")
        applySetRefAction(model, "mode", "this")
        applySetRefAction(model, "glow", "this")
        applySetRefAction(model, "fog", "this")
        applySetRefAction(model, "shadows", "this")

        // ModelRotation and ScaleAndPanShape both scale model_scale, so scaling in either mode
        // resizes the model. Only Window scales view_scale.
        add2xTranslation(DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        add2xTranslation(DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        add2xTranslation(DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(DelegationMode.Window, arrayOf("view_scale"), true)

        // modelRotation is the listed entry marked as checked.
        addChecked("modelRotation")

        setPro()
    }

    // Sets rotation_x to 0.1, rotation_y to -0.4 and view_scale to 2.1 on the object returned by
    // filter.copy(), then returns that object. These preview values are written on the copy
    // variable rather than through filter itself.
    override fun getPreviewFilter(): Filter {
        val filter = filter.copy()
        filter.setArg("rotation_x", 0.1f)
        filter.setArg("rotation_y", -0.4f)
        filter.setArg("view_scale", 2.1f)

        return filter
    }

}
