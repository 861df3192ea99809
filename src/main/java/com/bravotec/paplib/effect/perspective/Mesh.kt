/*
 * Builds a mesh effect from a triangle-surface filter that takes the model's pre-filter plus a
 * blurred copy of it. The factory creates the blur and the surface filter and wires the blur in as
 * source2 and as the "blur" ref. It also gives color1, thickness and glow starting values. The
 * init block binds model keys to either "this" or "blur" and maps three gesture modes to argument
 * names. It then calls setPro. getPreviewFilter sets camera and intensity values on a copy of the
 * built filter.
 */
package com.bravotec.paplib.effect.perspective

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.perspective.HeightMapTriangleSurface
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils_2.ASPECT_RATIO
import com.bravotec.paplib.ui.Parameters.Utils_2.BACKGROUND_IMAGE
import com.bravotec.paplib.ui.Parameters.Utils_2.BACKGROUND_MODE_EXT
import com.bravotec.paplib.ui.Parameters.Utils_2.COLOR1A
import com.bravotec.paplib.ui.Parameters.Utils_2.COLOR_SCHEME
import com.bravotec.paplib.ui.Parameters.Utils_2.DEPTH_MAP2
import com.bravotec.paplib.ui.Parameters.Utils_2.GLOW
import com.bravotec.paplib.ui.Parameters.Utils_2.INTENSITY_RELATIVE
import com.bravotec.paplib.ui.Parameters.Utils_2.NORMAL_SMOOTHING
import com.bravotec.paplib.ui.Parameters.Utils_2.OBJECT_COLOR
import com.bravotec.paplib.ui.Parameters.Utils_2.REFLECTIVITY
import com.bravotec.paplib.ui.Parameters.Utils_2.RESOLUTION_AS_COUNT
import com.bravotec.paplib.ui.Parameters.Utils_2.SMOOTHING
import com.bravotec.paplib.ui.Parameters.Utils_2.SOURCE_COLOR
import com.bravotec.paplib.ui.Parameters.Utils_2.SPECULAR
import com.bravotec.paplib.ui.Parameters.Utils_2.THICKNESS
import com.bravotec.paplib.ui.Parameters.Utils_2.VIEW_ANGLE

class Mesh(model: Model) : DynamicEffectType(
        "Mesh",
        {
            /**
             * The blur reads model.preFilter with 25.0f; the surface filter below reads the same
             * pre-filter.
             */
            val blur = DynamicEffectType.makeBlur(model, model.preFilter, 25.0f)
            /**
             * Its sixth numeric argument is 50.0f, against 40.0f in the wireframe effect's create
             * call.
             */
            val filter = HeightMapTriangleSurface.create(model.preFilter, 0.0f, 0.0f, 1.0f, 5.0f, 50.0f)
            filter.setArg("source2", blur);
            /**
             * The factory sets thickness and glow to 0.0 and color1 to black. The THICKNESS, GLOW
             * and COLOR1A descriptors are still offered, so these are only initial values.
             */
            filter.setArg("color1", Color.BLACK)
            filter.setArg("thickness", 0.0f)
            filter.setArg("glow", 0.0f)
            filter.addRef("blur", blur) // target of the "blur" ref actions below
            /**
             * The lambda returns this filter as its last expression.
             */
            filter
        },

        INTENSITY_RELATIVE, REFLECTIVITY, GLOW, SMOOTHING, NORMAL_SMOOTHING, THICKNESS, VIEW_ANGLE, DEPTH_MAP2,
        BACKGROUND_IMAGE, ASPECT_RATIO,
        COLOR1A, OBJECT_COLOR, COLOR_SCHEME, SOURCE_COLOR, SPECULAR,
        RESOLUTION_AS_COUNT, BACKGROUND_MODE_EXT,
        "moveAndScale", "moveAndScaleShape", "modelRotation"
) {
    init {
        // "source" targets the filter itself, while "blur" and "depth" on the next lines target
        // the ref added in the factory.
        applySetRefAction(model, "source", "this");
        applySetRefAction(model, "blur", "blur");
        applySetRefAction(model, "depth", "blur");

        applySetRefAction(model, "intensity", "this");
        // All remaining keys, from "background" through "aspect_ratio", name "this", so they apply
        // to the surface filter rather than the blur.
        applySetRefAction(model, "background", "this");
        applySetRefAction(model, "color_scheme", "this");
        applySetRefAction(model, "color", "this");
        applySetRefAction(model, "specular", "this");
        applySetRefAction(model, "count", "this");
        applySetRefAction(model, "gamma", "this");
        applySetRefAction(model, "phase", "this");

        applySetRefAction(model, "thickness", "this");
        applySetRefAction(model, "reflectivity", "this");
        applySetRefAction(model, "glow", "this");

        applySetRefAction(model, "shadows", "this");
        applySetRefAction(model, "aspect_ratio", "this");

        // Rotation mode drags rotation_x and rotation_y and scales model_scale. Shape mode below
        // drags model_x and model_y and scales the same model_scale.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y");
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y");
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        // The Window mapping alone passes true and "view_scale" to its translation, linking it to
        // the key scaled next.
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale");
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")

        // Called last in init, after all bindings. Among the effects here, only the mesh variants
        // call it.
        setPro()
    }

    // On filter.copy(), the preview sets rotation_x 0.1, rotation_y -0.4, view_scale 2.1 and
    // intensity 20.0.
    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f);
            filter.setArg("rotation_y", -0.4f);
            filter.setArg("view_scale", 2.1f);
            filter.setArg("intensity", 20.0f);
            return filter
        }
}
