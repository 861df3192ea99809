/*
 * Defines the "Mesh T4" effect type: the lambda passed to DynamicEffectType builds a
 * HeightMapTriangleSurfaceTest4 filter over model.preFilter, with a 25f blur of the same input
 * wired in, and the vararg array lists the parameter controls plus three gesture-mode names. The
 * init block then registers ref actions for filter argument keys, binds each gesture mode to the
 * argument names it drives, marks "modelRotation" as the checked mode and calls setPro.
 * getPreviewFilter applies fixed rotation, view scale and intensity values to filter.copy() rather
 * than to filter itself.
 */
package com.bravotec.paplib.effect.perspective

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.perspective.HeightMapTriangleSurfaceTest4
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class MeshTest4(model: Model) : DynamicEffectType("Mesh T4", { createFilter(model) },
    *arrayOf(
        Parameters.INTENSITY_RELATIVE,
        Parameters.REFLECTIVITY,
        Parameters.GLOW,
        Parameters.SMOOTHING,
        Parameters.NORMAL_SMOOTHING,
        Parameters.THICKNESS,
        Parameters.VIEW_ANGLE,
        Parameters.DEPTH_MAP2,
        Parameters.BACKGROUND_IMAGE,
        Parameters.ASPECT_RATIO,
        Parameters.COLOR1A,
        Parameters.OBJECT_COLOR,
        Parameters.COLOR_SCHEME,
        Parameters.SOURCE_COLOR,
        Parameters.SPECULAR,
        Parameters.RESOLUTION_AS_COUNT,
        Parameters.BACKGROUND_MODE_EXT,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation"
    )
) {
    init {
        applySetRefAction(model, "source", "this")
        // "blur" and "depth" point at the ref name "blur" that createFilter registers with addRef,
        // where every other key points at "this"; renaming that ref in createFilter means changing
        // both lines here.
        applySetRefAction(model, "blur", "blur")
        applySetRefAction(model, "depth", "blur")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "background", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "color", "this")
        applySetRefAction(model, "specular", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "gamma", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "reflectivity", "this")
        applySetRefAction(model, "glow", "this")
        applySetRefAction(model, "shadows", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        // Each gesture mode gets a translation pair and a scaling entry. ModelRotation and
        // ScaleAndPanShape both scale "model_scale", and only the Window translation passes true
        // and "view_scale".
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // The name must match one of the mode strings in the constructor's vararg array.
        addChecked("modelRotation")
        setPro()
    }

    override fun getPreviewFilter(): Filter {
        // The preview values are set on the copy, so the stored filter's rotation, view_scale and
        // intensity are left as they were.
        return filter.copy().apply {
            setArg("rotation_x", 0.1f)
            setArg("rotation_y", -0.4f)
            setArg("view_scale", 2.1f)
            setArg("intensity", 20f)
        }
    }

    companion object {
        private fun createFilter(model: Model): Filter {
            // One blur instance is both set as "source2" and registered under the ref name "blur",
            // which the init block's "blur" and "depth" entries name.
            val blur = makeBlur(model, model.preFilter, 25f)
            return HeightMapTriangleSurfaceTest4.create(
                model.preFilter, 0f, 0f, 1f, 5f, 50f
            ).apply {
                setArg("source2", blur)
                // color1, thickness and glow are set after create returns, so these values replace
                // whatever create gave those arguments.
                setArg("color1", Color.BLACK)
                setArg("thickness", 0f)
                setArg("glow", 0f)
                addRef("blur", blur)
            }
        }
    }
}
