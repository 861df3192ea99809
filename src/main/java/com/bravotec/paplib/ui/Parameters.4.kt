package com.bravotec.paplib.ui

import android.view.View
import com.bravotec.gui.Toolbar
import com.bravotec.paplib.R
import com.bravotec.paplib.ui.util.SelectorBuilder
import com.bravotec.util.Collections
import com.bravotec.util.TypedThunk1

class Parameters {

    companion object Utils {

        fun initColorParameters(fragment: FragmentMain, toolbar: Toolbar, placer: TypedThunk1<View>) {

            // All selectors bind to refs taken from this model at call time. Each pairs a model
            // ref with a key inside it, and several selectors intentionally share one ref with
            // different keys.
            val model = fragment.model
            val selectors = Selectors.Utils

            // Color
            selectors.makeFloatSelector(RED, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_red), null,
                    model.getRef("color"),
                    "red", R.drawable.ic_red_intensity, false, false)
            selectors.makeFloatSelector(GREEN, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_green), null,
                    model.getRef("color"),
                    "green", R.drawable.ic_green_intensity, false, false)
            selectors.makeFloatSelector(BLUE, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_blue), null,
                    model.getRef("color"),
                    "blue", R.drawable.ic_blue_intensity, false, false)
            selectors.makeFloatSelector(CONTRAST, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_contrast), null,
                    model.getRef("contrast"),
                    "contrast", R.drawable.ic_action_contrast, false, false, 1, false)
            selectors.makeFloatSelector(SATURATION, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation), null,
                    model.getRef("saturation"),
                    "saturation", R.drawable.ic_action_saturation, false, false, 1, false)
            // SATURATION2 edits the same "saturation" ref as SATURATION but under key
            // "saturation2", so the two selectors hold separate values inside one model entry.
            selectors.makeFloatSelector(SATURATION2, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation), null,
                    model.getRef("saturation"),
                    "saturation2", R.drawable.ic_action_saturation, false, false, 1, false)
            selectors.makeHueSelector(HUE, fragment, toolbar, placer,
                    fragment.getString(R.string.parameter_hue), null,
                    model.getRef("hue"),
                    "hue", R.drawable.ic_hue, false)
            // HUE_OFFSET shares the "hue" ref with HUE and writes key "hue_offsets". The key
            // differs from the constant name, so search by key when tracing stored values.
            selectors.makeHueSelector(HUE_OFFSET, fragment, toolbar, placer,
                    fragment.getString(R.string.parameter_hue_offset), null,
                    model.getRef("hue"),
                    "hue_offsets", R.drawable.ic_hue, false)
            // Colour variability lives in the "color" ref next to red, green and blue, but its
            // range starts at 0 rather than -100.
            selectors.makeFloatSelector(COLOR_VARIABILITY, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_color_variability), null,
                    model.getRef("color"),
                    "color_variability", R.drawable.ic_hue_var, false, false)
            // The declare* variants are used here instead of make*. They take the same arguments,
            // and the range 0 to 100 rules out negative dispersion, scatter and fog.
            selectors.declareFloatSelector(DISPERSION, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_dispersion),
                    fragment.activity.getString(R.string.parameter_dispersion_short),
                    model.getRef("dispersion"),
                    "dispersion", R.drawable.ic_triangle, false, false, 1, true)
            selectors.declareFloatSelector(SCATTER, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_scatter), null,
                    model.getRef("scatter"),
                    "scatter", R.drawable.ic_triangle, false, false, 1, true)
            selectors.declareFloatSelector(FOG, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_fog), null,
                    model.getRef("fog"),
                    "fog", R.drawable.ic_triangle, false, false, 1, true)
            // FALLOFF stores under key "dampening", not "falloff". Renaming the key would break
            // reads that expect "dampening" inside the "falloff" ref.
            selectors.makeFloatSelector(FALLOFF, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_falloff), null,
                    model.getRef("falloff"),
                    "dampening", R.drawable.ic_dampening, false, false, 1, false)

            val halftoneModes = Collections.makeArrayList<SelectorBuilder.Item>(
                    SelectorBuilder.Item("RGB_GRID", "Grid RGB", fragment.bitmapFromId(R.drawable.s_grid_points), false, false),
                    SelectorBuilder.Item("CIRCULAR_POINTS_RGB", "Circular RGB", fragment.bitmapFromId(R.drawable.s_circular), false, false),
                    SelectorBuilder.Item("WAVE_RGB", "Wave RGB", fragment.bitmapFromId(R.drawable.s_wave), false, false),
                    SelectorBuilder.Item("L3", "L3", fragment.bitmapFromId(R.drawable.s_wave), false, false),
                    SelectorBuilder.Item("MIXED_RGB", "MIXED_RGB", fragment.bitmapFromId(R.drawable.s_wave), false, false),
                    SelectorBuilder.Item("L6", "L6", fragment.bitmapFromId(R.drawable.s_wave), false, false)
            )
            // The first argument of each Item is the stored mode value; the second is only its
            // label. Several modes reuse the wave thumbnail, so the bitmap does not identify a
            // mode.
            selectors.makeItemSelector(COLOR_HALFTONE_MODES, fragment, toolbar, placer,
                    fragment.getString(R.string.parameter_mode), null, halftoneModes,
                    model.getRef("halftone"), "mode", R.drawable.ic_mode_dial, false)

            // Blades
            selectors.makeFloatSelector(BLADE_COUNT, fragment, toolbar, placer, 500f, 5f, 15f,
                    fragment.activity.getString(R.string.parameter_blade_count),
                    fragment.activity.getString(R.string.parametershort_blade_count),
                    model.getRef("count"),
                    "count", R.drawable.ic_diaphragm, true, false, 1, true)

            // Shadows / mids / highlights
            selectors.makeAngleInDegreesSelector(SHADOWS_HUE_SHIFT, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_shadows), null,
                    model.getRef("hue"), "shadows", R.drawable.ic_intensity, false)
            // Shadows, midtones and highlights each hold a separate key in the shared "hue" ref,
            // every one limited to -180 to 180 degrees.
            selectors.makeAngleInDegreesSelector(MIDTONES_HUE_SHIFT, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_midtones), null,
                    model.getRef("hue"), "midtones", R.drawable.ic_intensity_mid, false)
            selectors.makeAngleInDegreesSelector(HIGHLIGHTS_HUE_SHIFT, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_highlights), null,
                    model.getRef("hue"), "highlights", R.drawable.ic_intensity_light, false)

            // Input/Output parameters
            selectors.declareFloatSelector(SATURATION_IN, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation_in),
                    fragment.activity.getString(R.string.parametershort_saturation_in),
                    model.getRef("saturation"),
                    "saturation", R.drawable.ic_action_saturation, false, 1, false)
            selectors.declareFloatSelector(SATURATION_OUT, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation_out),
                    fragment.activity.getString(R.string.parametershort_saturation_out),
                    model.getRef("saturation"),
                    "saturation2", R.drawable.ic_action_saturation, false, 1, false)
            // Contrast in and out allow -200 to 100, wider on the negative side than every other
            // colour slider here.
            selectors.declareFloatSelector(CONTRAST_IN, fragment, toolbar, placer, 500f, -200f, 100f,
                    fragment.activity.getString(R.string.parameter_contrast_in), null,
                    model.getRef("contrast"),
                    "contrast", R.drawable.ic_action_contrast, false, 1, false)
            selectors.declareFloatSelector(CONTRAST_OUT, fragment, toolbar, placer, 500f, -200f, 100f,
                    fragment.activity.getString(R.string.parameter_contrast_out), null,
                    model.getRef("contrast"),
                    "contrast2", R.drawable.ic_action_contrast, false, 1, false)
            selectors.declareFloatSelector(BRIGHTNESS_IN, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_brightness_in),
                    fragment.activity.getString(R.string.parametershort_brightness_in),
                    model.getRef("brightness"),
                    "brightness", R.drawable.ic_action_luminosity, false, 1, false)
            selectors.declareFloatSelector(BRIGHTNESS_OUT, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_brightness_out),
                    fragment.activity.getString(R.string.parametershort_brightness_out),
                    model.getRef("brightness"),
                    "brightness2", R.drawable.ic_action_luminosity, false, 1, false)
            // BRIGHTNESS_MUL and SATURATION_MUL reuse the keys "brightness" and "saturation" of
            // the *_IN selectors on the same refs, so both selectors of each pair read and write
            // the same stored value.
            selectors.declareFloatSelector(BRIGHTNESS_MUL, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_brightness), null,
                    model.getRef("brightness"),
                    "brightness", R.drawable.ic_action_luminosity, false, 1, false)
            selectors.declareFloatSelector(SATURATION_MUL, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation), null,
                    model.getRef("saturation"),
                    "saturation", R.drawable.ic_action_saturation, false, 1, false)
            // HUE_MUL is a plain float from -100 to 100 on key "hue", the same key that
            // HUE_SHIFT_IN edits as an angle, so the two selectors read that value in different
            // units.
            selectors.declareFloatSelector(HUE_MUL, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_hue), null,
                    model.getRef("hue"),
                    "hue", R.drawable.ic_hue, false, 1, false)
            // The in/out hue shifts go through the "hue" ref with keys "hue" and "hue2", bounded
            // to -180 to 180 degrees. These are the only angle selectors here that pass true as
            // the last argument.
            selectors.declareAngleInDegreesSelector(HUE_SHIFT_IN, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_hue_shift_in), null,
                    model.getRef("hue"), "hue", R.drawable.ic_hue, true)
            selectors.declareAngleInDegreesSelector(HUE_SHIFT_OUT, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_hue_shift_out), null,
                    model.getRef("hue"), "hue2", R.drawable.ic_hue, true)

        }
    }

}
