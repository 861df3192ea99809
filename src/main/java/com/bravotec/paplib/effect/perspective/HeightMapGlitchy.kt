/*
 * Sets up the "Blob 3D" effect with the same two-filter layout as HeightMapBalls. A 25f blur of
 * model.preFilter is fed to a perspective HeightMapGlitchy filter as source2 and registered as ref
 * "blur". The init block sends "blur" and "depth" to that ref and the remaining args to the main
 * filter, then binds the rotation, shape and window drag modes. getPreviewFilter poses a copy with
 * fixed rotation, view_scale 2.1 and intensity 20.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class HeightMapGlitchy(model: Model) : DynamicEffectType(
    "Blob 3D",
    {
        val blur = makeBlur(model, model.preFilter, 25f)
        /**
         * HeightMapGlitchy.create takes 5f and 3f here, where HeightMapBalls passes 8f and 120f;
         * the leading 0f, 0f, 1f matches the other perspective filters.
         */
        com.bravotec.paplib.filter.perspective.HeightMapGlitchy.create(model.preFilter, 0f, 0f, 1f, 5f, 3f).apply {
            setArg("source2", blur)
            addRef("blur", blur)
        }
    },
    *arrayOf(
        Parameters.INTENSITY_RELATIVE,
        Parameters.SMOOTHING,
        Parameters.VIEW_ANGLE,
        Parameters.DEPTH_MAP2,
        Parameters.BACKGROUND_IMAGE,
        Parameters.ASPECT_RATIO,
        Parameters.COUNT_1_100,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation",
    )
) {
    init {
        applySetRefAction(model, "source", "this")

        // These two target the ref the factory registered with addRef("blur", blur), not the main
        // filter.
        applySetRefAction(model, "blur", "blur")
        applySetRefAction(model, "depth", "blur")

        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "specular", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "gamma", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "glow", "this")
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

    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f)
            filter.setArg("rotation_y", -0.4f)
            filter.setArg("view_scale", 2.1f)
            filter.setArg("intensity", 20f)
            return filter
        }

}
