/*
 * Builds the "Fractal Solid" effect. The lambda given to DynamicEffectType creates a perspective
 * FractalSolidSimplified filter on model.preFilter, and the spread array lists its Parameters
 * controls, then three gesture-mode names. The init block routes model argument names to that
 * filter through applySetRefAction and binds each FragmentMain.DelegationMode to the filter args
 * it should change. It then checks "modelRotation" and calls setPro last. getPreviewFilter returns
 * a copy of filter posed with fixed rotation and zoom values.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

/**
 * The effect class has the same simple name as the filter class it builds, so the lambda names the
 * filter by its full package path. The strings at the end of the array include "modelRotation",
 * the name addChecked uses below.
 */
class FractalSolidSimplified(model: Model) : DynamicEffectType(
    "Fractal Solid",
    { com.bravotec.paplib.filter.perspective.FractalSolidSimplified.create(model.preFilter, 0f, 0f, 1f) },
    *arrayOf(
        Parameters.COUNT_1_10,
        Parameters.ASPECT_RATIO,
        Parameters.MODE_0_4095,
        Parameters.COLOR_SCHEME,
        Parameters.SPECULAR,
        Parameters.VARIABILITY,
        Parameters.RANDOMSEED,
        Parameters.THICKNESS,
        Parameters.FOG,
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
        "modelRotation",
    )
) {
    // Every call here passes "this" as the target, since the factory lambda registers no other
    // refs with addRef.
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

        // Rotation mode and shape mode both drive model_scale, so scaling in either mode changes
        // the same argument. Only the translation pair differs: rotation_x/rotation_y versus
        // model_x/model_y.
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

        // Window mode pans the view; the invert flag and view_scale tie the pan step to
        // view_scale.
        add2xTranslation(
            FragmentMain.DelegationMode.Window,
            "view_x", "view_y", true,
            "view_scale"
        )
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)

        addChecked("modelRotation")

        // setPro is the final step of init, and among these effects only this one calls it.
        setPro()
    }

    // Preview args are set on filter.copy() rather than on filter: rotation_x 0.1, rotation_y -0.4
    // and view_scale 2.1.
    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f)
            filter.setArg("rotation_y", -0.4f)
            filter.setArg("view_scale", 2.1f)
            return filter
        }
}
