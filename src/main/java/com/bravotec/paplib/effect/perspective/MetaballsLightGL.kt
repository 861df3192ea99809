/*
 * Defines the "Metaballs 3D" effect type over a MetaballsLightGL filter from the
 * filter.perspective package, built from model.preFilter. The init block maps filter argument keys
 * through applySetRefAction, binds the ModelRotation, ScaleAndPanShape and Window gesture modes to
 * argument names, marks "moveAndScaleShape" as checked and calls setPro. The preview copy gets
 * fixed rotation and view_scale values.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters

class MetaballsLightGL(model: Model) : DynamicEffectType("Metaballs 3D", {
    create(model)
}, *arrayOf(
    Parameters.INTENSITY,
    Parameters.REFLECTIVITY,
    Parameters.REGULARITY,
    Parameters.RANDOMSEED,
    Parameters.THICKNESS,
    Parameters.VIEW_ANGLE,
    Parameters.ASPECT_RATIO,
    Parameters.OBJECT_COLOR,
    Parameters.GLOW_COLOR,
    Parameters.BACKGROUND_COLOR,
    "moveAndScale",
    "moveAndScaleShape",
    "modelRotation"
)) {
    init {
        applySetRefAction(model, "source", "this")
        applySetRefAction(model, "count", "this")
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "regularity", "this")
        applySetRefAction(model, "random", "this")
        applySetRefAction(model, "thickness", "this")
        applySetRefAction(model, "reflectivity", "this")
        applySetRefAction(model, "background", "this")
        applySetRefAction(model, "phase", "this")
        applySetRefAction(model, "aspect_ratio", "this")
        applySetRefAction(model, "color", "this")
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y")
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)
        // Unlike the sibling effects, the shape translation passes false and "model_scale", which
        // matches the Window call's shape with the shape's own scale key.
        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y", false, "model_scale")
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale")
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // This effect starts with shape move-and-scale checked, not modelRotation as MeshTest4
        // does.
        addChecked("moveAndScaleShape")
        setPro()
    }

    // Unlike MeshTest4, the preview leaves intensity at the filter's value.
    override fun getPreviewFilter() = filter.copy().apply {
        setArg("rotation_x", 0.1f)
        setArg("rotation_y", -0.4f)
        setArg("view_scale", 2.1f)
    }

    companion object {
        /**
         * The filter class shares this effect's simple name, so it is written fully qualified to
         * avoid resolving to this class.
         */
        private fun create(model: Model) =
            com.bravotec.paplib.filter.perspective.MetaballsLightGL.create(model.preFilter, 0.0f, 0.0f, 1.0f)
    }
}
