/*
 * Builds a wireframe perspective effect that feeds a blurred copy of the model's pre-filter into
 * the wireframe filter alongside the original. The factory creates the blur, then creates the
 * wireframe filter. It hands the blur to the filter both as the source2 argument and as a ref
 * named "blur". The init block then routes model keys either to the filter itself ("this") or to
 * that blur ref. It also maps gestures to rotation, shape and window keys. getPreviewFilter
 * applies fixed camera values on a copy.
 */
package com.bravotec.paplib.effect.perspective

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils_2.ASPECT_RATIO
import com.bravotec.paplib.ui.Parameters.Utils_2.BACKGROUND_IMAGE
import com.bravotec.paplib.ui.Parameters.Utils_2.COLOR1A
import com.bravotec.paplib.ui.Parameters.Utils_2.COLOR_SCHEME
import com.bravotec.paplib.ui.Parameters.Utils_2.COUNT_1_1000
import com.bravotec.paplib.ui.Parameters.Utils_2.DEPTH_MAP2
import com.bravotec.paplib.ui.Parameters.Utils_2.GLOW
import com.bravotec.paplib.ui.Parameters.Utils_2.INTENSITY_RELATIVE
import com.bravotec.paplib.ui.Parameters.Utils_2.SMOOTHING
import com.bravotec.paplib.ui.Parameters.Utils_2.THICKNESS
import com.bravotec.paplib.ui.Parameters.Utils_2.VIEW_ANGLE

class HeightMapWireframeGL(model: Model) : DynamicEffectType(
        "Wireframe (legacy))",
        {
            /**
             * The blur reads model.preFilter, the same input the wireframe filter receives next,
             * with 25.0f as its numeric argument.
             */
            val blur = DynamicEffectType.makeBlur(model, model.preFilter, 25.0f)
            /**
             * Takes one more numeric argument, 40.0f, than the lighting effects' create calls do.
             */
            val filter = com.bravotec.paplib.filter.perspective.HeightMapWireframe3.create(model.preFilter, 0.0f, 0.0f, 1.0f, 5.0f, 40.0f)
            /**
             * The blur is also the filter's second input under the argument name source2.
             */
            filter.setArg("source2", blur);
            filter.addRef("blur", blur); // target of the "blur" ref actions below
            /**
             * Last expression of the lambda, so this filter is the factory's result.
             */
            filter
        },
        INTENSITY_RELATIVE, THICKNESS, GLOW, SMOOTHING, COLOR_SCHEME, VIEW_ANGLE, DEPTH_MAP2,
        BACKGROUND_IMAGE, ASPECT_RATIO,
        COLOR1A, COUNT_1_1000,
        "moveAndScale", "moveAndScaleShape", "modelRotation"
) {
    init {
        // "source" stays on the main filter, while the next two keys, "blur" and "depth", are
        // routed to the blur ref.
        applySetRefAction(model, "source", "this");
        applySetRefAction(model, "blur", "blur");
        applySetRefAction(model, "depth", "blur");

        applySetRefAction(model, "intensity", "this");
        applySetRefAction(model, "color_scheme", "this");
        applySetRefAction(model, "color", "this");
        // "count" goes to the main filter, matching the COUNT_1_1000 descriptor in the parameter
        // list.
        applySetRefAction(model, "count", "this");
        applySetRefAction(model, "gamma", "this");
        applySetRefAction(model, "phase", "this");

        applySetRefAction(model, "thickness", "this");
        applySetRefAction(model, "glow", "this");
        applySetRefAction(model, "aspect_ratio", "this");

        // Rotation and shape modes both scale model_scale; only their translation keys differ.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y");
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y");
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        // Window mode adds true and "view_scale" to its translation, the key that the next line
        // also scales.
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale");
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")

    }

    // Preview copy uses rotation_x 0.1, rotation_y -0.4, view_scale 2.1 and intensity 20.0.
    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f);
            filter.setArg("rotation_y", -0.4f);
            filter.setArg("view_scale", 2.1f);
            filter.setArg("intensity", 20.0f);
            return filter
        }
}
