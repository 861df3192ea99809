/*
 * Defines a numbered "Test B" height-map effect, built from its own factory with the same
 * arguments and parameter list as the "Test C" effect, including DEPTH_MAP. The mode integer is
 * appended to the name and passed to the factory. The init block links source, intensity,
 * color_scheme, phase and aspect_ratio to the model, then assigns translation and scaling names to
 * the ModelRotation, ScaleAndPanShape and Window modes. getPreviewFilter supplies a fixed preview
 * pose.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class TestHeightMapS2GL(model: Model, mode: Int) :
    com.bravotec.paplib.effect.DynamicEffectType(
        "Test B" + mode,
        {
            /**
             * The arguments after mode are 0f, 0f, 1.0f, 5.0f and 20, the same values the other
             * two test factories receive.
             */
            com.bravotec.paplib.filter.perspective.TestHeightMapS2GL.create(
                model.preFilter,
                mode,
                0f, 0f,
                1.0f, 5.0f,
                20
            )
        },
        Parameters.Utils.INTENSITY,
        Parameters.Utils.COLOR_SCHEME,
        Parameters.Utils.VIEW_ANGLE,
        Parameters.Utils.DEPTH_MAP,
        Parameters.Utils.ASPECT_RATIO,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation"
    ) {

    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "color_scheme", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        // view scale
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // Turn on model rotation
        addChecked("modelRotation")
    }

    override fun getPreviewFilter(): Filter {
        // The copy receives rotation 0.1 and -0.4, view scale 2.1 and intensity 20.
        val f = this.filter.copy()
        // Set view_scale and model rotation
        f.setArg("rotation_x", 0.1f)
        f.setArg("rotation_y", -0.4f)
        f.setArg("view_scale", 2.1f)
        f.setArg("intensity", 20f)
        return f
    }
}
