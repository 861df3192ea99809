/*
 * Builds a perspective effect from a lighting filter and wires it to the model and to touch
 * gestures. The constructor gives the DynamicEffectType base four things: a display name, a
 * factory lambda, parameter descriptors and three string tags. The factory creates the filter from
 * the model's pre-filter. The init block then binds filter keys to refs and maps each touch
 * delegation mode to argument names. getPreviewFilter starts from the built filter through copy()
 * and applies a fixed camera and intensity.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils_2.AMBIENT_COLOR
import com.bravotec.paplib.ui.Parameters.Utils_2.ASPECT_RATIO
import com.bravotec.paplib.ui.Parameters.Utils_2.BACKGROUND_IMAGE
import com.bravotec.paplib.ui.Parameters.Utils_2.COLOR_SCHEME
import com.bravotec.paplib.ui.Parameters.Utils_2.DEPTH_MAP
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

class HeightMapLightingSolidGL(model: Model) : DynamicEffectType(
        "Height Map 3D (S)",
        {
            /**
             * The create call is the lambda's last expression, so its result is what the factory
             * returns. It passes model.preFilter as the first argument, ahead of four numeric
             * arguments.
             */
            com.bravotec.paplib.filter.perspective.HeightMapLightingSolidGL.create(model.preFilter, 0.0f, 0.0f, 1.0f, 5.0f);
        },

        INTENSITY_RELATIVE, COLOR_SCHEME, VIEW_ANGLE, DEPTH_MAP, BACKGROUND_IMAGE,
        ASPECT_RATIO, AMBIENT_COLOR, SOURCE_COLOR, GAMMA, SURFACE_SMOOTHNESS, NORMAL_SMOOTHING,
        SHADOWS, SPECULAR, LIGHT_SOURCE_DISTANCE, LIGHT_SOURCE_ANGLE_X, LIGHT_SOURCE_ANGLE_Y,
        "moveAndScale", "moveAndScaleShape", "modelRotation"
) {

    // Every key in this block names the ref "this". model is the constructor parameter, the same
    // one the factory lambda captures.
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

        // Each delegation mode gets a two-key translation and one scaling key. ModelRotation and
        // ScaleAndPanShape both name model_scale as their scaling key, so the two modes scale the
        // same key.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y");
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y");
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        // Only the Window mapping passes the extra true and "view_scale" arguments. This pairs the
        // view pan with the same view_scale key that the next line scales.
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale");
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        // "modelRotation" is the last of the three tags given to the constructor.
        addChecked("modelRotation")
    }

    // The preview values are set on the object returned by copy(), not on filter itself. They are
    // rotation_x 0.1, rotation_y -0.4, view_scale 2.1 and intensity 20.0.
    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f);
            filter.setArg("rotation_y", -0.4f);
            filter.setArg("view_scale", 2.1f);
            filter.setArg("intensity", 20.0f);
            return filter
        }
}
