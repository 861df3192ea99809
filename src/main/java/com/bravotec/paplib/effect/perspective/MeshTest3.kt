/*
 * Builds the "Mesh T3" effect on the HeightMapTriangleSurfaceTest3 filter, configured just as Mesh
 * and Mesh T2 are. The factory creates a blur of the model's pre-filter and a surface filter over
 * that pre-filter. It connects the blur as source2 and as the "blur" ref, and sets color1,
 * thickness and glow before returning. The init block binds keys to "this" or "blur", maps gesture
 * modes to argument names and finally calls setPro. getPreviewFilter sets preview values on a
 * copy.
 */
package com.bravotec.paplib.effect.perspective

import android.graphics.Color
import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.perspective.HeightMapTriangleSurfaceTest3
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

class MeshTest3(model: Model) : DynamicEffectType(
        "Mesh T3",
        {
            /**
             * The blur takes model.preFilter and 25.0f, the same as in the other mesh effects.
             */
            val blur = DynamicEffectType.makeBlur(model, model.preFilter, 25.0f)
            /**
             * The surface filter gets the unblurred pre-filter with the numeric arguments 0.0,
             * 0.0, 1.0, 5.0 and 50.0.
             */
            val filter = HeightMapTriangleSurfaceTest3.create(model.preFilter, 0.0f, 0.0f, 1.0f, 5.0f, 50.0f)
            filter.setArg("source2", blur);
            /**
             * Color1 is black and thickness and glow are 0.0 at creation. The matching descriptors
             * remain available to change them.
             */
            filter.setArg("color1", Color.BLACK)
            filter.setArg("thickness", 0.0f)
            filter.setArg("glow", 0.0f)
            filter.addRef("blur", blur) // target of the "blur" ref actions below
            /**
             * This filter is the lambda's last expression and so the factory's result.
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
        // Only "blur" and "depth" below name the "blur" ref; "source" and every later key name
        // "this".
        applySetRefAction(model, "source", "this");
        applySetRefAction(model, "blur", "blur");
        applySetRefAction(model, "depth", "blur");

        // All of these keys target the surface filter itself.
        applySetRefAction(model, "intensity", "this");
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

        // ModelRotation translates rotation_x and rotation_y; ScaleAndPanShape translates model_x
        // and model_y. Both scale model_scale.
        add2xTranslation(FragmentMain.DelegationMode.ModelRotation, "rotation_x", "rotation_y");
        addScaling(FragmentMain.DelegationMode.ModelRotation, arrayOf("model_scale"), true)

        add2xTranslation(FragmentMain.DelegationMode.ScaleAndPanShape, "model_x", "model_y");
        addScaling(FragmentMain.DelegationMode.ScaleAndPanShape, arrayOf("model_scale"), true)

        // Window translation receives true and "view_scale", the same key its scaling call uses.
        add2xTranslation(FragmentMain.DelegationMode.Window, "view_x", "view_y", true, "view_scale");
        addScaling(FragmentMain.DelegationMode.Window, arrayOf("view_scale"), true)
        addChecked("modelRotation")

        // Comes after all ref and gesture bindings, matching the other mesh effects.
        setPro()
    }

    // Preview values on the copy are rotation_x 0.1, rotation_y -0.4, view_scale 2.1 and intensity
    // 20.0.
    override fun getPreviewFilter(): Filter {
            val filter = filter.copy()
            filter.setArg("rotation_x", 0.1f);
            filter.setArg("rotation_y", -0.4f);
            filter.setArg("view_scale", 2.1f);
            filter.setArg("intensity", 20.0f);
            return filter
        }
}
