/*
 * Defines the "Statistical Cube 3D" dynamic effect. A lambda builds its filter from the model's
 * preFilter, and the listed Parameters.Utils entries and three string keys go to the
 * DynamicEffectType base. The init block links filter argument names to the model and to three
 * delegation modes. getPreviewFilter returns a variant with a fixed rotation, view scale and
 * intensity.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class StatisticalCubeGL(model: Model) :
    com.bravotec.paplib.effect.DynamicEffectType(
        "Statistical Cube 3D",
        {
            /**
             * The factory sits inside a lambda, so model.preFilter is read when the base class
             * runs it rather than when this constructor starts.
             */
            com.bravotec.paplib.filter.perspective.StatisticalCubeGL.create(
                model.preFilter, 0f, 0f, 1.0f, 5.0f
            )
        },
        Parameters.Utils.INTENSITY_RELATIVE,
        Parameters.Utils.DAMPENING,
        Parameters.Utils.VIEW_ANGLE,
        Parameters.Utils.ASPECT_RATIO,
        "moveAndScale",
        "moveAndScaleShape",
        "modelRotation"
    ) {

    init {
        // Each call pairs one argument name with the model and the target "this"; these five match
        // the intensity, dampening and aspect ratio parameters listed above, plus source and
        // phase.
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "dampening", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        // ModelRotation and ScaleAndPanShape translate different argument pairs but both scale the
        // same model_scale name.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        // view scale
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // Turn on model rotation
        addChecked("modelRotation")
        setPro()
    }

    override fun getPreviewFilter(): Filter {
        // The preview values go to the object returned by filter.copy(), and that object is
        // returned; no setArg call here targets this.filter.
        val f = this.filter.copy()
        // Set view_scale and model rotation
        f.setArg("rotation_x", 0.1f)
        f.setArg("rotation_y", -0.4f)
        f.setArg("view_scale", 2.1f)
        f.setArg("intensity", 20f)
        return f
    }

}
