/*
 * Defines the "Sphere Map" effect type over a Background3DGL filter built from model.preFilter
 * with Constants.SPHERE_MAP. Its control list has only view angle, aspect ratio and two gesture
 * modes, so no ScaleAndPanShape binding is registered. The init block maps argument keys, checks
 * "modelRotation" and calls setPro, and the preview copy gets fixed rotation and view_scale
 * values.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.paplib.filter.perspective.Background3DGL
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class SphereMapGL(model: Model) : DynamicEffectType("Sphere Map", {
    create(model)
}, *arrayOf(
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    "moveAndScale",
    "modelRotation"
)) {
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")

        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        // Scaling in rotation mode changes "view_scale", the same key as Window mode, because this
        // effect has no "model_scale" binding.
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("view_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")
        setPro()
    }

    override fun getPreviewFilter() = filter.copy().apply {
        setArg("rotation_x", 0.1f)
        setArg("rotation_y", -0.4f)
        setArg("view_scale", 2.1f)
    }

    companion object {
        /**
         * Constants.SPHERE_MAP is passed to Background3DGL.create ahead of the three Float
         * arguments the other factories also pass.
         */
        private fun create(model: Model) = Background3DGL.create(
            model.preFilter, Constants.SPHERE_MAP, 0.0f, 0.0f, 1.0f
        )
    }
}
