/*
 * Defines a numbered "Test C" height-map effect with the same controls as the "Test A" effect plus
 * a DEPTH_MAP parameter. The mode integer both suffixes the name and reaches the filter factory.
 * The init block binds five argument names to the model and maps rotation, model position, model
 * scale and view position and scale onto three delegation modes. getPreviewFilter returns a copied
 * filter posed for a preview.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class TestHeightMapS2BGL(model: Model, mode: Int) :
    com.bravotec.paplib.effect.DynamicEffectType(
        "Test C" + mode,
        {
            com.bravotec.paplib.filter.perspective.TestHeightMapS2BGL.create(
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
        // Rotation uses the x/y pair under ModelRotation, while the same mode's scaling shares
        // model_scale with ScaleAndPanShape.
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
        // Rotation 0.1 and -0.4, view scale 2.1 and intensity 20 are set on the copy before it is
        // returned.
        val f = this.filter.copy()
        // Set view_scale and model rotation
        f.setArg("rotation_x", 0.1f)
        f.setArg("rotation_y", -0.4f)
        f.setArg("view_scale", 2.1f)
        f.setArg("intensity", 20f)
        return f
    }
}
