/*
 * Builds a perspective effect around the simplified lighting filter and binds it to the model and
 * to touch gestures. Its parameter list leaves out DEPTH_MAP and BACKGROUND_IMAGE, and otherwise
 * lists the same descriptors in a different order. The key bindings, gesture mappings and preview
 * settings follow the same pattern. The factory lambda, the init block and getPreviewFilter all
 * use the constructor's model or the inherited filter.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils_2.AMBIENT_COLOR
import com.bravotec.paplib.ui.Parameters.Utils_2.ASPECT_RATIO
import com.bravotec.paplib.ui.Parameters.Utils_2.COLOR_SCHEME
import com.bravotec.paplib.ui.Parameters.Utils_2.GAMMA
import com.bravotec.paplib.ui.Parameters.Utils_2.INTENSITY_RELATIVE
import com.bravotec.paplib.ui.Parameters.Utils_2.LIGHT_SOURCE_ANGLE_X
import com.bravotec.paplib.ui.Parameters.Utils_2.LIGHT_SOURCE_ANGLE_Y
import com.bravotec.paplib.ui.Parameters.Utils_2.LIGHT_SOURCE_DISTANCE
import com.bravotec.paplib.ui.Parameters.Utils_2.NORMAL_SMOOTHING
import com.bravotec.paplib.ui.Parameters.Utils_2.SHADOWS
import com.bravotec.paplib.ui.Parameters.Utils_2.SOURCE_COLOR
import com.bravotec.paplib.ui.Parameters.Utils_2.SPECULAR
import com.bravotec.paplib.ui.Parameters.Utils_2.SURFACE_SMOOTHNESS
import com.bravotec.paplib.ui.Parameters.Utils_2.VIEW_ANGLE

class HeightMapLightingSolidSimplifiedGL(model: Model) : DynamicEffectType(
        "Height Map 3D (S)",
        {
            /**
             * Being the lambda's last expression, this create call is the factory's result. Its
             * input is model.preFilter, followed by four numeric arguments.
             */
            com.bravotec.paplib.filter.perspective.HeightMapLightingSolidSimplifiedGL.create(model.preFilter, 0.0f, 0.0f, 1.0f, 5.0f);
        },

        INTENSITY_RELATIVE, COLOR_SCHEME, VIEW_ANGLE, ASPECT_RATIO, AMBIENT_COLOR, SOURCE_COLOR, GAMMA,
        SURFACE_SMOOTHNESS, NORMAL_SMOOTHING,
        SHADOWS, SPECULAR, LIGHT_SOURCE_DISTANCE, LIGHT_SOURCE_ANGLE_X,
        LIGHT_SOURCE_ANGLE_Y, "moveAndScale", "moveAndScaleShape", "modelRotation"
) {

    // Each applySetRefAction call targets the ref "this", which is the only ref name used in this
    // effect. The factory adds no other refs.
    init {
        applySetRefAction(model, "source", "this");
        applySetRefAction(model, "intensity", "this");
        applySetRefAction(model, "color_scheme", "this");
        applySetRefAction(model, "color", "this");
        applySetRefAction(model, "gamma", "this");
        applySetRefAction(model, "phase", "this");
        applySetRefAction(model, "shadows", "this");
        applySetRefAction(model, "specular", "this");
        applySetRefAction(model, "aspect_ratio", "this");

        // ModelRotation maps drags to rotation_x and rotation_y and scaling to model_scale.
        // ScaleAndPanShape maps them to model_x and model_y and the same model_scale key.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y");
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y");
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        // The Window mode alone passes true and "view_scale" to add2xTranslation, tying its pan to
        // the key it also scales.
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale");
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // The string matches one of the tags passed in the constructor call above.
        addChecked("modelRotation")
    }

    // Works on filter.copy() and sets four preview arguments: rotation_x 0.1, rotation_y -0.4,
    // view_scale 2.1 and intensity 20.0.
    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f);
            filter.setArg("rotation_y", -0.4f);
            filter.setArg("view_scale", 2.1f);
            filter.setArg("intensity", 20.0f);
            return filter
        }
}
