/*
 * Defines the "Topology 3D" effect type over a PlanarHeightMapLightGL filter built from
 * model.preFilter. Its parameter list offers intensity, a count control, a color scheme, view
 * angle and aspect ratio, and the init block maps the matching argument keys plus "source" and
 * "phase". It then binds the three gesture modes, checks "modelRotation" and calls setPro. The
 * preview copy gets fixed rotation, view_scale and an intensity of 20f.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class PlanarHeightMapLightGL(model: Model) : DynamicEffectType("Topology 3D", {
    create(model)
}, *arrayOf(
    Parameters.INTENSITY_RELATIVE,
    Parameters.COUNT_1_1000,
    Parameters.COLOR_SCHEME,
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "moveAndScaleShape",
    "modelRotation"
)) {
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        // The "count" key pairs with Parameters.COUNT_1_1000 in the control list.
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")
        setPro()
    }

    // The preview values are written to the copy, leaving the stored filter's arguments unchanged.
    override fun getPreviewFilter(): Filter {
        return filter.copy().apply {
            setArg("rotation_x", 0.1f)
            setArg("rotation_y", -0.4f)
            setArg("view_scale", 2.1f)
            setArg("intensity", 20f)
        }
    }

    companion object {
        private fun create(model: Model): Filter {
            // Fully qualified because the filter class has the same simple name as this effect.
            // The trailing 20 is an Int, unlike the Float arguments before it.
            return com.bravotec.paplib.filter.perspective.PlanarHeightMapLightGL.create(
                model.preFilter, 0.0f, 0.0f, 1.0f, 30f, 20
            )
        }
    }
}
