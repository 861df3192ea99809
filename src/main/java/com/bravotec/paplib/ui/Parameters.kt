/*
 * Registers the effect parameter controls: each string key becomes a selector through
 * Selectors.Utils, and filters look selectors up by that key. Each registration takes the
 * fragment, the toolbar and the view placer, plus a label, a value range or item list, a model ref
 * fetched by name, and the parameter name inside that ref. Many keys share one ref and parameter
 * name and differ only in range, flags or control type. Palette, gradient, background, aspect
 * ratio, locus and halftone choices are built as SelectorBuilder.Item lists before their selector
 * is registered. The two init routines are independent of each other; each registers only its own
 * keys.
 */
package com.bravotec.paplib.ui

import android.view.View

import com.bravotec.gui.Toolbar
import com.bravotec.paplib.R
import com.bravotec.paplib.engine.DataProvider
import com.bravotec.paplib.filter.LOCUS8MODES
import com.bravotec.paplib.filter.NamedFilter
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.paplib.filter.type.Array
import com.bravotec.paplib.ui.util.SelectorBuilder
import com.bravotec.paplib.ui.util.ValueWithLocusDelegation
import com.bravotec.gui.AndroidUtils
import com.bravotec.util.Bitmaps
import com.bravotec.util.Collections
import com.bravotec.util.TypedFunction0
import com.bravotec.util.TypedThunk1

import java.util.ArrayList


// String keys identifying the effect parameters, and the routines that register the shared
// parameter selectors that filters pick from by key. Nothing here keeps state between calls.
class Parameters {

    /**
     * Each key is a plain val, not a const, so it is read through the holder at run time rather
     * than inlined. The companion Utils_2 and the nested object Utils both take the keys from
     * here, so callers can write Parameters.HUE, Parameters.Utils.HUE, Parameters.Utils_2.HUE
     * (Parameters.Utils_2.getHUE() from Java) or import them from either.
     */
    abstract class Keys {
        /**
         * Its selector offers a String item "default" followed by thirteen Float ratios, all
         * written to the aspect_ratio parameter of the aspect_ratio ref.
         */
        val ASPECT_RATIO = "aspect_ratio"
        val SUB_ASPECT_RATIO = "sub_aspecct_ratio"
        /**
         * Registered as a hue selector writing "hue" in the hue ref. HUE_MUL (a float control) and
         * HUE_SHIFT_IN (a degree control) write the same parameter name in the same ref, so any of
         * the three keys edits that one value.
         */
        val HUE = "hue"
        val HUE_MUL = "hue_mul"
        val CONTRAST = "contrast"
        val SATURATION = "saturation"
        /**
         * Writes "saturation2" in the saturation ref, the same slot SATURATION_OUT writes.
         * SATURATION, SATURATION_IN and SATURATION_MUL all write plain "saturation" in that ref.
         */
        val SATURATION2 = "saturation2"
        val SATURATION_MUL = "saturation_mul"
        /**
         * The falloff selector stores its value under the parameter name "dampening", but in the
         * "falloff" ref. DAMPENING writes the same parameter name in the "dampening" ref.
         */
        val FALLOFF = "falloff"
        /**
         * Range 0 to 100 on the "intensity" parameter of the intensity ref. INTENSITY_RELATIVE and
         * INTENSITY_RELATIVE_D write the same ref and parameter with a -100 to 100 range, so the
         * key a filter asks for picks the range.
         */
        val INTENSITY = "intensity"
        /**
         * INTENSITY1 through INTENSITY5 each own a parameter (intensity1 to intensity5) inside the
         * one shared intensity ref. That lets a filter show up to five separate intensity sliders.
         */
        val INTENSITY1 = "intensity1"
        val INTENSITY2 = "intensity2"
        val INTENSITY3 = "intensity3"
        val INTENSITY4 = "intensity4"
        val INTENSITY5 = "intensity5"
        /**
         * Range -100 to 100 on "balance" in the balance ref. BALANCE_D is registered with the same
         * range, ref and parameter name through the declare variant.
         */
        val BALANCE = "balance"
        val DISTORTION = "distortion"
        val DAMPENING = "dampening"
        /**
         * Same ref and parameter as DAMPENING, but registered with a -100 to 100 range instead of
         * 0 to 100.
         */
        val DAMPENING_RELATIVE = "dampening_relative"
        val PERTURBATION = "perturbation"
        /**
         * The key text is "random_seed", and the selector registered under it reads the "random"
         * ref. Its range is -100 to 100 and its leading float argument is 3000f, where most float
         * selectors pass 500f.
         */
        val RANDOMSEED = "random_seed"
        val VARIABILITY = "variability"

        /**
         * Declared with a 0 to 100 range on the regularity ref and parameter.
         */
        val REGULARITY = "regularity"
        val ROUNDEDNESS = "roundedness"
        val HARDNESS = "hardness"
        /**
         * DETAIL, RADIUS and BLUR_RADIUS all write "radius" in the radius ref with a 0 to 100
         * range. Only their labels and the make or declare call differ.
         */
        val DETAIL = "detail"

        val RADIUS = "radius"
        val RADIUS_VARIABILITY = "radius_variability"
        val COLOR_VARIABILITY = "color_variability"
        /**
         * DISPERSION, SCATTER and FOG are declared with the same icon, range and flags. Each has
         * its own ref and parameter.
         */
        val DISPERSION = "dispersion"
        val SCATTER = "scatter"
        val FOG = "fog"
        /**
         * A 0 to 100 float selector on color_scheme, not an item list.
         */
        val COLOR_SCHEME = "color_scheme"
        /**
         * Declared on the "background" ref. BACKGROUND_MODE and BACKGROUND_MODE_EXT also use that
         * ref, with the parameter name background_mode.
         */
        val BACKGROUND_STYLE = "background_style"
        val GLOW = "glow"
        /**
         * BLUR and SMOOTHING both write "blur" in the blur ref. BLUR_BACKGROUND writes "intensity"
         * in that same ref.
         */
        val BLUR = "blur"
        val SMOOTHING = "smoothing"
        val BLUR_RADIUS = "blur_radius"
        val INTENSITY_RELATIVE = "intensity_relative"
        val VIGNETTING = "vignetting"
        val TOLERANCE = "tolerance"
        val NORMALIZE = "normalize"
        /**
         * Its selector lists six items whose values are Strings, written as "mode" in the
         * "halftone" ref.
         */
        val COLOR_HALFTONE_MODES = "color_halftone_modes"

        /**
         * A radian selector spanning -π to π that writes "angle_in_radians" in the "angle" ref.
         * VIEW_ANGLE is declared on the same ref with the parameter view_angle.
         */
        val ANGLE_ANGLE = "angle_angle"
        val VIEW_ANGLE = "view_angle"
        val MODEL_ANGLE = "model_angle"
        /**
         * Both this key and MODEL_ANGLE write "model_angle" in the phase ref over -π to π. This
         * one is made with the angle label and icon; MODEL_ANGLE is declared with the rotation
         * label and icon.
         */
        val MODEL_ANGLE_NAMED_ANGLE = "model_angle_named_angle"
        /**
         * The selector passes this constant itself as the parameter name, so the key and the
         * parameter are both "tex_angle".
         */
        val TEX_ANGLE = "tex_angle"
        /**
         * ANGLE and ANGLE_PRO both write "phase" in the phase ref and differ only in the final
         * boolean. ANGLE2_PRO writes "phase2" with that boolean set.
         */
        val ANGLE = "angle"
        val ANGLE_PRO = "angle_pro"
        val ANGLE2_PRO = "angle2_pro"
        /**
         * Declared over half the usual angle span: -π/2 to π/2, about -1.5707964 to 1.5707964 once
         * Math.PI is converted to Float.
         */
        val PERSPECTIVE = "perspective"

        /**
         * RESOLUTION_AS_COUNT and RESOLUTION_AS_COUNT_1000 write "count" in the count ref with a
         * floor of 4 and ceilings of 400 and 1000. RESOLUTION_2500 instead writes "resolution" in
         * the pixelCount ref, up to 2500.
         */
        val RESOLUTION_AS_COUNT = "resolution_as_count"
        val RESOLUTION_AS_COUNT_1000 = "resolution_as_count_1000"
        val RESOLUTION_2500 = "resolution_2500"
        val BLUR_BACKGROUND = "blur_background"

        /**
         * Every COUNT_ key writes "count" in the count ref, with the upper bound shown in its
         * name. The stored strings end in "b", so COUNT_1_10 is "count_1_10b", not "count_1_10".
         */
        val COUNT_1_10 = "count_1_10b"
        /**
         * Registered with the same range and flags as COUNT_1_10 except for the final boolean,
         * which is true here.
         */
        val COUNT_1_10_PRO = "count_1_10_pro"
        val COUNT_1_32 = "count_1_32b"
        val COUNT_1_100 = "count_1_100b"
        val COUNT_1_1000 = "count_1_1000b"
        val COUNT_1_10000 = "count_1_10000b"

        /**
         * The MODE_ keys write "mode" in the mode ref, with the upper bound from the name: 10,
         * 4095, 8191 or 3455. MODE2_0_3455 writes "mode2" instead. MODE and TILE_MODE reuse the
         * same "mode" slot.
         */
        val MODE_0_10 = "mode_0_10"
        val MODE_0_4095 = "mode_0_4095"
        val MODE_0_8191 = "mode_0_8191"
        val MODE_0_3455 = "mode_0_3455"
        val MODE2_0_3455 = "mode2_0_3455"
        /**
         * A 0 to 100 float selector on the blend ref and parameter.
         */
        val BLEND = "blend"

        /**
         * Its count selector is limited to 5 through 15 and writes "count" in the count ref.
         */
        val BLADE_COUNT = "blade_count"

        /**
         * Range 2 to 1000 on "count" in the count ref, with the second boolean set as for the
         * larger COUNT_ ranges.
         */
        val SPIKE_COUNT = "spike_count"

        /**
         * LIGHT_SOURCE_ANGLE spans 0 to 2π in its own ref. The _X and _Y variants span -π to π and
         * live in the shadows ref.
         */
        val LIGHT_SOURCE_ANGLE = "light_source_angle"
        val LIGHT_SOURCE_ANGLE_X = "light_source_angle_x"
        val LIGHT_SOURCE_ANGLE_Y = "light_source_angle_y"
        /**
         * RED, GREEN and BLUE write red, green and blue in the "color" ref. That ref also holds
         * color1 to color5 for the multi-mode color pickers, and color_variability.
         */
        val RED = "red"
        val GREEN = "green"
        val BLUE = "blue"
        val LIGHT_SOURCE_DISTANCE = "light_source_distance"
        val SURFACE_SMOOTHNESS = "surface_smoothness"
        val NORMAL_SMOOTHING = "normal_smoothing"
        /**
         * The shadows ref also carries surface_smoothness, normal_smoothing, light_source_angle_x,
         * light_source_angle_y and light_source_distance. All of them are declared in the same
         * method.
         */
        val SHADOWS = "shadows"
        /**
         * Writes the parameter "shadows" in the hue ref as a -180 to 180 degree angle. This is a
         * different ref from the one SHADOWS uses, although the parameter name matches.
         */
        val SHADOWS_HUE_SHIFT = "shadows_hue_shift"
        val MIDTONES_HUE_SHIFT = "midtones_hue_shift"
        val HIGHLIGHTS_HUE_SHIFT = "highlights_hue_shift"
        /**
         * Each _IN key writes the base parameter (saturation, contrast, brightness, hue). The
         * matching _OUT key writes the same name with a 2 suffix in the same ref.
         */
        val SATURATION_IN = "saturation_in"
        val SATURATION_OUT = "saturation_out"
        val CONTRAST_IN = "contrast_in"
        val CONTRAST_OUT = "contrast_out"
        val HUE_SHIFT_IN = "hue_shift_in"
        val HUE_SHIFT_OUT = "hue_shift_out"
        val HUE_OFFSET = "hue_offset"
        /**
         * Writes "brightness" in the brightness ref, exactly as BRIGHTNESS_IN does; only the
         * labels differ.
         */
        val BRIGHTNESS_MUL = "brightness_mul"
        val BRIGHTNESS_IN = "brightness_in"
        val BRIGHTNESS_OUT = "brightness_out"
        val LENGTH = "length"
        val HEIGHT = "height"
        val THICKNESS = "thickness"
        val SEPARATION = "separation"
        val PIXELATION = "pixelation"
        /**
         * DISPLACEMENT_FIELD, DEPTH_MAP and COLOR_FIELD bookmark selectors all write "source2" in
         * the source ref. BACKGROUND_IMAGE writes "source3" there, and DEPTH_MAP2 writes "source"
         * in the depth ref.
         */
        val DISPLACEMENT_FIELD = "displacement_field"
        val COLOR_FIELD = "color_field"
        val DEPTH_MAP = "depth_map"
        val DEPTH_MAP2 = "depth_map2"
        val BACKGROUND_IMAGE = "background_image"
        /**
         * BACKGROUND_MODE offers three items. BACKGROUND_MODE_EXT offers the same three plus
         * Constants.FIXED. Both write background_mode in the background ref.
         */
        val BACKGROUND_MODE = "background_mode"
        val BACKGROUND_MODE_EXT = "background_mode_ext"
        /**
         * Declared on the "transition" ref and parameter.
         */
        val JULIANESS = "julianess"
        /**
         * The selector stores this under the upper-case parameter name "POWER". POWER_RELATIVE
         * uses the same parameter with a -100 to 100 range instead of 1 to 100.
         */
        val POWER = "power"
        val POWER_RELATIVE = "power_relative"
        val OFFSET1D = "offset1d"
        /**
         * Range 2 to 256 on the parameter "posterize_cout" in the posterize ref, with the
         * integer-style first boolean set.
         */
        val POSTERIZE = "posterize"
        /**
         * COLOR1A to COLOR4A are made with the last flag false, and the _PRO keys are declared
         * with it true. Both sets write color1 to color4 in the color ref.
         */
        val COLOR1A = "color1a"
        val COLOR2A = "color2a"
        val COLOR3A = "color3a"
        val COLOR4A = "color4a"
        val COLOR1A_PRO = "color1a_pro"
        val COLOR2A_PRO = "color2a_pro"
        val COLOR3A_PRO = "color3a_pro"
        val COLOR4A_PRO = "color4a_pro"
        /**
         * AMBIENT, SOURCE, OBJECT and GLOW color reuse color1 to color4 in the color ref.
         * BACKGROUND_COLOR is the only key writing color5.
         */
        val AMBIENT_COLOR = "ambient_color"
        val SOURCE_COLOR = "source_color"
        val OBJECT_COLOR = "object_color"
        val GLOW_COLOR = "glow_color"
        val BACKGROUND_COLOR = "background_color"
        val GAMMA = "gamma"
        val SPECULAR = "specular"
        val MODE = "mode"
        val DITHERING = "dithering"
        /**
         * All four palette keys register item selectors that pass the "palette" ref and the
         * "palette" parameter name. Each key offers a different list of palettes.
         */
        val PALETTES = "palettes"
        val PALETTES_EMPHASIZE = "palettes_emphasize"
        val PALETTES_EMPHASIZE_GLITCH = "palettes_emphasize_glitch"
        val PALETTES_8BIT = "palettes_8bit"
        /**
         * Its items carry data-provider keys for gradient image assets. The selector writes them
         * as "uri" in the gradient ref.
         */
        val GRADIENT_ITEM = "gradient_item"
        /**
         * LEFT, RIGHT, TOP and BOTTOM each write their own parameter in the shared border ref,
         * each over 0 to 100.
         */
        val LEFT = "left"
        val RIGHT = "right"
        val TOP = "top"
        val BOTTOM = "bottom"
        /**
         * A count selector limited to 1 through 6 on the count ref.
         */
        val LEVELS = "levels"
        val TILE_MODE = "tile_mode"
        val REFLECTIVITY = "reflectivity"
        /**
         * Its item list has six entries, or eight when LOCUS8MODES is true. It writes locus_mode
         * in the locus ref.
         */
        val LOCUS_MODE = "locus_mode"
        /**
         * Offers the LOCUS_MODE entries plus "Color Change" as the last item, in the same locus
         * ref and parameter.
         */
        val LOCUS_MODE_WITH_CD = "locus_mode_with_cd"
        val LOCUS_MODE8 = "locus_mode_with_cd"
        /**
         * TEXTURE_SCALE writes "tex_scale" and TEXTURE_SCALE_AS_SCALE writes "scale". Both are in
         * the scale ref over 1f/100f to 100, that is 0.01 to 100.
         */
        val TEXTURE_SCALE = "texture_scale"
        val TEXTURE_SCALE_AS_SCALE = "texture_scale_as_scale"
        /**
         * SCALE_X and SCALE_Y write scale_x and scale_y in the scale ref over -100 to 100.
         */
        val SCALE_X = "scale_x"
        val SCALE_Y = "scale_y"
        val SCANLINES = "scanlines"
        val COVERAGE = "coverage"
        /**
         * Declared with the same range, ref and parameter as INTENSITY_RELATIVE, using the declare
         * overload with one fewer boolean.
         */
        val INTENSITY_RELATIVE_D = "intensity_relative_D"

        /**
         * Declared with the same range, ref and parameter as BALANCE, using the declare overload.
         */
        val BALANCE_D = "balance_D"

    }

    /**
     * Holds the keys and the setup routines that build every generic and color selector against
     * one fragment's model and toolbar.
     */
    companion object Utils_2 : Keys() {
        /**
         * Builds the item lists and registers every generic selector against the given fragment,
         * toolbar and placer, one call per key, in source order. The suppression covers the whole
         * method. Each gradient item stores an asset with the data provider and loads a bitmap on
         * every run. Calling the method again repeats that work and all registrations.
         */
        @Suppress("UNCHECKED_CAST")
        fun initGenericParameters(fragment: FragmentMain, toolbar: Toolbar, placer: TypedThunk1<View>) {
            // `model.getRef(...)` below never returns null: a name with no ref yet gets a new
            // empty FilterRef, stored under that name, so every selector is registered.
            val model = fragment.model

            // Locus codes 0 to 8. In the locus item lists each code is paired with the
            // DelegationMode of the same number (square 1 with ScaleAndPanLocus1, up to scanlines
            // 8 with ScaleAndPanLocus8), and code 0 with DelegationMode.None. Keep that pairing
            // when adding a mode.
            val locusNone = 0
            val locusSquare = 1
            val locusOutside = 2
            val locusInside = 3
            val locusHue = 4
            val locusBlocks = 5
            val locusColorChange = 6
            val locusBlend = 7
            val locusScanlines = 8

            // Wraps a color array as a selector item. The array is the item's value, the name is
            // its label, and Bitmaps.makePaletteBitmapWithSpecialCases renders a 200 by 100
            // thumbnail. interpolate defaults to false, so only entries that pass true turn it on.
            fun paletteItem(name: String, colors: IntArray, interpolate: Boolean = false):SelectorBuilder.Item {
                return SelectorBuilder.Item(colors, name, Bitmaps.makePaletteBitmapWithSpecialCases(colors,200,100), interpolate)
            }

            // The main palette list passed to the PALETTES selector. Entries keep the order
            // written here, and each gets its own thumbnail bitmap as soon as this list is built.
            val palettes = Collections.makeArrayList(
                    paletteItem("Hope", intArrayOf(-9333089, -16764593, -2615007, -203608, -3422305), true),
                    paletteItem("Uno", intArrayOf(-14342874, -723720, -112055, -13977654, -75930)),
                    paletteItem("Black Cat", intArrayOf(-15395563, -4377057, -1065984)),
                    paletteItem("I Want You", intArrayOf(-15067630, -13951692, -10334103, -6253922, -5558245, -4413300, -3096400, -1251121), true),
                    paletteItem("Revolution", intArrayOf(-16777216, -4838624, -526345)),
                    paletteItem("Bill", intArrayOf(-4754166, -1854462, -600064, -596057, -14539250, -2087363)),
                    paletteItem("Pulp", intArrayOf(-15656676, -7404767, -1465341, -8223808, -13811284, -1863586, -528154), true),
                    paletteItem("Mucha", intArrayOf(-13430522, -12047579, -9817289, -7369575, -2899008, -4104628, -2202081, -1339587,
                            -1006508, -408697, -333113, -329997), true),
                    paletteItem("Mucha (alt)", intArrayOf(-4415375, -6710905, -13430522, -12047579, -9817289, -4104628, -2202081, -1339587,
                            -1006508, -408697, -333113, -329997), true),
                    paletteItem("Blush", intArrayOf(-15196846, -8949036, -1222073, -143907, -1), true),
                    paletteItem("Pink", intArrayOf(-14540768, -8825771, -1262150, -600361, -3856)),
                    paletteItem("Cherry on Top", intArrayOf(-15263205, -7364175, -4342845, -2630944, -1, -1237127)),
                    paletteItem("Champagne", intArrayOf(-13948117, -13028046, -10987686, -3431334, -3910)),
                    paletteItem("Papyrus", intArrayOf(-14013662, -11317180, -5265785, -593183)),
                    paletteItem("Honey", intArrayOf(-16776701, -12544, -1)),
                    paletteItem("Cynamon", intArrayOf(-14146755, -2407021, -1144126, -2566)),
                    paletteItem("Ultraviolet", intArrayOf(-12841074, -10878721, -8099585, -11864833, -6095629)),
                    paletteItem("Ice Cream", intArrayOf(-13687516, -12674409, -8257580, -3281, -10783, -29283, -1751675), true),
                    paletteItem("Jazz", intArrayOf(-14734287, -11639427, -9201735, -5914919, -11913900, -2986185, -728650)),
                    paletteItem("Mint", intArrayOf(-13757580, -3473302, -500369, -341360, -1119044, -13581150, -9568840)),
                    paletteItem("Starry Night", intArrayOf(-16116977, -16639899, -15778926, -11832137, -1443074, -461557, -2190826), true),
                    paletteItem("Nottingham", intArrayOf(-15659504, -12376780, -3913472, -8351867, -400709)),
                    paletteItem("Munich", intArrayOf(-14473432, -3224124, -1512981, -1789085, -1088415), true),
                    paletteItem("Strawberry", intArrayOf(-13225956, -13140660, -12794240, -2042442, -712415)),
                    paletteItem("Raspberry", intArrayOf(-16756664, -9134446, -4017504, -279895, -2549375), true),
                    paletteItem("Orient", intArrayOf(-13355492, -13140638, -11480388, -1710139, -296147), true),
                    paletteItem("Purple Blush", intArrayOf(-16777216, -15855036, -11132300, -6010443, -3173672, -1862529, -14642278, -5116475), true),
                    paletteItem("Essential", intArrayOf(-14268358, -11494016, -966851, -346479, -1118654, -197958)),
                    paletteItem("Comic Book", intArrayOf(-16777216, -13873564, -13142123, -9588816, -5647427, -6176647, -13393621, -3030745,
                            -266414, -964833, -2022306, -5336213, -3493512, -1131401, -264761), true),
                    paletteItem("Markers", intArrayOf(-16777216, -2830798, -2868686, -1862529, -11132300, -6010443, -3173672, -15855036,
                            -14732653, -12944444, -15448226, -14642278, -13712958, -15775985, -14240211, -5116475), true),
                    paletteItem("Crayons", intArrayOf(-15066849, -8488846, -3489610, -10074042, -5539243, -3174548, -2790043, -10511775,
                            -4795779, -15358343, -16150388, -14060879, -10119215, -11701323, -13284216, -7061155, -6338215,
                            -2213818, -1153240, -413888, -7166, -594543, -198154), true),
                    paletteItem("CGA", intArrayOf(-16777216, -11141121, -43521, -1)),
                    paletteItem("GameBoy", intArrayOf(-14935012, -11710148, -7694739, -3682398), true))

            // The PALETTES selector uses the shorter overload, with no trailing flag and no value
            // factory. It passes the same localized string as both label arguments.
            Selectors.Utils.makeItemSelector(PALETTES, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_palette),
                    fragment.activity.getString(R.string.parameter_palette), palettes,
                    model.getRef("palette"), "palette", R.drawable.ic_palette)

            // The list for PALETTES_EMPHASIZE, mostly two- and three-color arrays. It is separate
            // from the main list, so the two "Strawberry" entries hold different arrays.
            val palettesEmphasize = Collections.makeArrayList(
                    paletteItem("Primary", intArrayOf(-16736032, -2097110, -171)),
                    paletteItem("RGB", intArrayOf(-16777046, -65536, -16711936)),
                    paletteItem("CYM", intArrayOf(-11141121, -256, -43521), true),
                    paletteItem("Golden hour", intArrayOf(-65536, -256)),
                    paletteItem("Blue/orange", intArrayOf(-16747595, -36352), true),
                    paletteItem("Blue/red", intArrayOf(-16736032, -65536)),
                    paletteItem("Black/White", intArrayOf(-16777216, -1)),
                    paletteItem("Regal", intArrayOf(-11124594, -1024), true),
                    paletteItem("Boreal", intArrayOf(-3145679, -16743121), true),
                    paletteItem("Lectric Lime", intArrayOf(-3866778, -5993363), true),
                    paletteItem("Cyberpunk", intArrayOf(-11141121, -43521)),
                    paletteItem("Highlight", intArrayOf(-11642255, -2027652)),
                    paletteItem("Acid Mints", intArrayOf(-10617397, -431872)),
                    paletteItem("Neon", intArrayOf(-8628630, -16712216)),
                    paletteItem("Warm cold", intArrayOf(-10682311, -2739946, -8985876), true),
                    paletteItem("Clay", intArrayOf(-11794915, -3048926, -4930926)),
                    paletteItem("Hot Pink", intArrayOf(-48283, -16721472, -4739687)),
                    paletteItem("Tropical", intArrayOf(-6482924, -24064, -16711774), true),
                    paletteItem("Mars", intArrayOf(-3780735, -10924090, -13849171)),
                    paletteItem("Prelude", intArrayOf(-14417643, -8108214, -38536, -4146195)),
                    paletteItem("Big Four", intArrayOf(-14265220, -1095825, -11930, -16329056), true),
                    paletteItem("Fresh", intArrayOf(-8722989, -7220333, -594172, -682214, -5553117, -11787990), true),
                    paletteItem("Vaporwave", intArrayOf(-561720, -16660490, -16386148, -5020425, -527471), true),
                    paletteItem("Vaporwave Neon", intArrayOf(-65343, -6946561, -11992833, -16729857, -16711687), true),
                    paletteItem("Synthwave", intArrayOf(-537576, -553954, -579471, -1433097, -7856649), true),
                    paletteItem("Flamingo", intArrayOf(-15643809, -16613232, -1770015, -11714162, -763031), true),
                    paletteItem("Just Warm", intArrayOf(-10411761, -1430753, -1200567, -401548, -397876)),
                    paletteItem("Vista", intArrayOf(-1743975, -1714994, -2199989, -8400455, -8755869), true),
                    paletteItem("Arctic", intArrayOf(-14315866, -11231341, -6312048, -1920591, -1916161), true),
                    paletteItem("Sunset", intArrayOf(-14249, -1478068, -3856323, -12051164, -14327931)),
                    paletteItem("Camelot", intArrayOf(-13728085, -6145166, -946431, -3719651, -12902613), true),
                    paletteItem("Candy", intArrayOf(-13143297, -1033985, -1085283, -1904784, -9378577), true),
                    paletteItem("Green Ray", intArrayOf(-12929131, -6231889, -7947615, -1185072, -12458)),
                    paletteItem("Strawberry", intArrayOf(-2413767, -5580510, -9470958, -12045031), true),
                    paletteItem("Zombie", intArrayOf(-11513521, -4936214, -10617397, -4763, -131081), true))

            // The trailing lambda returns a new com.bravotec.paplib.filter.type.Array of filter
            // Integer each time it runs. Array here is the imported filter type, not kotlin.Array.
            Selectors.Utils.makeItemSelector(PALETTES_EMPHASIZE, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_palette),
                    fragment.activity.getString(R.string.parameter_palette), palettesEmphasize,
                    model.getRef("palette"), "palette", R.drawable.ic_circle, false,
                    { Array(com.bravotec.paplib.filter.type.Integer()) })

            // The glitch list builds fresh items, many with the same names and arrays as the
            // emphasize list, rather than sharing those objects.
            val palettesEmphasizeGlitch = Collections.makeArrayList(
                    paletteItem("CYM", intArrayOf(-11141121, -256, -43521), true),
                    paletteItem("CYM2", intArrayOf(-65332, -5120, -16719361)),
                    paletteItem("Cyberpunk", intArrayOf(-11141121, -43521)),
                    paletteItem("Vaporwave", intArrayOf(-561720, -16660490, -16386148, -5020425, -527471), true),
                    paletteItem("Vaporwave Neon", intArrayOf(-65343, -6946561, -11992833, -16729857, -16711687), true),
                    paletteItem("Synthwave", intArrayOf(-537576, -553954, -579471, -1433097, -7856649), true),
                    paletteItem("Synthwave 2", intArrayOf(-13417593, -9955203, -1698179, -483245, -134170, -13580820)),
                    paletteItem("Sunset", intArrayOf(-14249, -1478068, -3856323, -12051164, -14327931)),
                    paletteItem("Lotus", intArrayOf(-16511676, -14530124, -9332258, -1521679, -2596026, -4120023)),
                    paletteItem("Patchwork", intArrayOf(-223957, -960348, -15633248, -10625383)),
                    paletteItem("Short Circuit", intArrayOf(-1429601, -15107462)),
                    paletteItem("Drive", intArrayOf(-16102557, -834938, -1977163)),
                    paletteItem("Flamingo", intArrayOf(-15643809, -16613232, -1770015, -11714162, -763031), true),
                    paletteItem("Tropical", intArrayOf(-6482924, -24064, -16711774), true),
                    paletteItem("Aquamarine", intArrayOf(-406693, -2264784, -11739916, -13341089, -14734008)),
                    paletteItem("Fresh", intArrayOf(-8722989, -7220333, -594172, -682214, -5553117, -11787990), true),
                    paletteItem("Zombie", intArrayOf(-11513521, -4936214, -10617397, -4763, -131081), true),
                    paletteItem("Pastel", intArrayOf(-2293811, -51, -25395)),
                    paletteItem("Blend", intArrayOf(-16736441, -9331507, -1608001)),
                    paletteItem("Mercury", intArrayOf(-2359466, -2389674, -2424746)),
                    paletteItem("Peachy", intArrayOf(-20224, -37178)),
                    paletteItem("Cold Sweat", intArrayOf(-4977152, -5645843)),
                    paletteItem("Efficient", intArrayOf(-4977152, -15498497)),
                    paletteItem("Vivid", intArrayOf(-4977152, -787593)),
                    paletteItem("Primary", intArrayOf(-16736032, -2097110, -171)),
                    paletteItem("RGB", intArrayOf(-16777046, -65536, -16711936)),
                    paletteItem("Golden hour", intArrayOf(-65536, -256)),
                    paletteItem("Blue/orange", intArrayOf(-16747595, -36352), true),
                    paletteItem("Blue/red", intArrayOf(-16736032, -65536)),
                    paletteItem("Black/White", intArrayOf(-16777216, -1)),
                    paletteItem("Regal", intArrayOf(-11124594, -1024), true),
                    paletteItem("Boreal", intArrayOf(-3145679, -16743121), true),
                    paletteItem("Lectric Lime", intArrayOf(-3866778, -5993363), true),
                    paletteItem("Cyberpunk", intArrayOf(-11141121, -43521)),
                    paletteItem("Highlight", intArrayOf(-11642255, -2027652)),
                    paletteItem("Acid Mints", intArrayOf(-10617397, -431872)),
                    paletteItem("Neon", intArrayOf(-8628630, -16712216)))

            // Passes the same false flag and Array-of-Integer factory as PALETTES_EMPHASIZE, but
            // with the palette icon instead of the circle.
            Selectors.Utils.makeItemSelector(PALETTES_EMPHASIZE_GLITCH, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_palette),
                    fragment.activity.getString(R.string.parameter_palette), palettesEmphasizeGlitch,
                    model.getRef("palette"), "palette", R.drawable.ic_palette, false,
                    { Array(com.bravotec.paplib.filter.type.Integer()) })

            // The 8-bit palette list opens with a one-element entry. One label writes \$ so that
            // Kotlin keeps a literal dollar sign instead of starting a string template.
            val palettes8Bit = Collections.makeArrayList(
                    paletteItem("All Colors", intArrayOf(-1)),
                    paletteItem("Bricks 2016", intArrayOf(-591879, -341747, -15890879, -1101760, -14787415, -15128012, -6380893, -10959638,
                            -11249323, -3912393, -11193307, -2900594, -4423589, -7189715, -2396629, -8929470)),
                    paletteItem("Primary", intArrayOf(-16777216, -16736032, -2097110, -171, -1)),
                    paletteItem("RGB", intArrayOf(-16777216, -16777046, -65536, -16711936)),
                    paletteItem("CYM", intArrayOf(-16777216, -11141121, -256, -43521), true),
                    paletteItem("CGA1", intArrayOf(-16777216, -11141121, -43521, -1), true),
                    paletteItem("CGA2", intArrayOf(-16777216, -11141291, -43691, -171), true),
                    paletteItem("CGA3", intArrayOf(-16777216, -16733526, -5635677, -5592406)),
                    paletteItem("CGA4", intArrayOf(-16777216, -11141121, -43691, -1)),
                    paletteItem("CGA BW", intArrayOf(-16777216, -11184811, -5592406, -1), true),
                    paletteItem("GameBoy", intArrayOf(-14935012, -11710148, -7694739, -3682398), true),
                    paletteItem("GBC \$AD", intArrayOf(-1, -31356, -7062982, -16777216, -21149, -8179456, -7631650, -11316596), true),
                    paletteItem("BBC Mirco/Minitel", intArrayOf(-1, -16777216, -65536, -256, -16711936, -16711681, -16776961, -652811)),
                    paletteItem("Vaporwave Neon", intArrayOf(-16777142, -65343, -6946561, -11992833, -16729857, -16711687, -2490369), true),
                    paletteItem("VIC 20", intArrayOf(-16777216, -1, -8902366, -7874851, -5611594, -11165623, -12570227, -4206990, -5606327,
                            -1395575, -4691614, -3670017, -1400842, -7020407, -8359476, -78)),
                    paletteItem("Commodore64", intArrayOf(-16711680, -131074, -6796477, -8863288, -6598234, -9982116, -11386215, -3549563, -6657994,
                            -9808896, -4031627, -10263709, -7697782, -6035815, -7636273, -5395027)),
                    paletteItem("Apple II", intArrayOf(-16711423, -9030325, -11324035, -1559315, -15638454, -7763575, -12348690, -3492362,
                            -12232431, -2327002, -7763575, -1068602, -16659681, -4140393, -6629435, -1)),
                    paletteItem("TO7/70", intArrayOf(-16777216, -65536, -16711936, -256, -16776961, -65281, -16711681, -1, -4473925, -2263177,
                            -8921737, -2237065, -8947747, -2263058, -4456449, -1131776), true),
                    paletteItem("ZX Spectrum", intArrayOf(-16777216, -16777024, -16776961, -4194304, -65536, -4194112, -65281, -16728064, -16711936,
                            -16727872, -16711681, -4145152, -256, -4144960, -1), true),
                    paletteItem("CPC 6128", intArrayOf(-16777216, -16777071, -16776961, -7274496, -7274351, -7274241, -65536, -65391, -65281,
                            -16740096, -16739951, -16739841, -7237376, -7237231, -7237121, -28416, -28271, -28161, -16711936,
                            -16711791, -16711681, -7209216, -7209071, -7208961, -256, -111, -1)),
                    paletteItem("NES", intArrayOf(-8618884, -4408132, -197380, -16776964, -16746248, -12796676, -5970692, -16777028,
                            -16754440, -9926404, -4671240, -12310340, -9943812, -6784776, -2574088, -7077756, -2621236, -493320,
                            -476936, -5767136, -1834920, -501608, -482112, -5763072, -509952, -493480, -995152, -7859200,
                            -1811440, -221116, -204632, -11522048, -5473280, -477184, -468872, -16746496, -16730112, -4655080,
                            -2557832, -16750592, -16734208, -10954668, -4654920, -16754688, -16734140, -10946408, -4654888,
                            -16760744, -16742264, -16717608, -16712452, -16777216, -16250872, -8618884, -2565928), true),
                    paletteItem("EGA", intArrayOf(-16777216, -16777046, -16733696, -16733526, -5636096, -5635926, -5614336, -5592406,
                            -11184811, -11184641, -11141291, -11141121, -43691, -43521, -171, -1)),
                    paletteItem("Pico-8", intArrayOf(-16777216, -14865581, -8510125, -16742575, -5549514, -10528945, -4013113, -3608, -65459,
                            -23808, -5081, -16718794, -14045697, -8161636, -34904, -13142), true))

            // Registered with the same ref, parameter name, flag and Array-of-Integer factory as
            // the other palette variants.
            Selectors.Utils.makeItemSelector(PALETTES_8BIT, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_palette),
                    fragment.activity.getString(R.string.parameter_palette), palettes8Bit,
                    model.getRef("palette"), "palette", R.drawable.ic_palette, false,
                    { Array(com.bravotec.paplib.filter.type.Integer()) })

            // The item value is the data provider key of the registered asset
            fun gradientItem(label: String, assetFileName: String, interpolate: Boolean = false):SelectorBuilder.Item {
                // The data provider is reached through the activity's model, not the fragment's
                // model held in the local model. putData returns the key that becomes the item
                // value.
                val key = fragment.activity.model.dataProvider.putData(DataProvider.Asset(assetFileName))
                // The bitmap is loaded from the app's assets using the same file name that was
                // handed to the data provider.
                val assetBitmap = AndroidUtils.getBitmapFromAsset(fragment.getActivity(), assetFileName)
                // The thumbnail is scaled to 200 by 100, the same size paletteItem renders, so
                // gradient and palette previews match.
                return SelectorBuilder.Item(key, label, Bitmaps.scale(assetBitmap, 200, 100), interpolate)
            }

            // Eleven gradients labelled "0" to "10", read from gradients/grad0.png to
            // gradients/grad10.png. The first five (0 to 4) keep interpolate false; 5 through 10
            // set it true.
            val gradients = Collections.makeArrayList(
                    gradientItem("0", "gradients/grad0.png"),
                    gradientItem("1", "gradients/grad1.png"),
                    gradientItem("2", "gradients/grad2.png"),
                    gradientItem("3", "gradients/grad3.png"),
                    gradientItem("4", "gradients/grad4.png",true),
                    gradientItem("5", "gradients/grad5.png",true),
                    gradientItem("6", "gradients/grad6.png",true),
                    gradientItem("7", "gradients/grad7.png",true),
                    gradientItem("8", "gradients/grad8.png",true),
                    gradientItem("9", "gradients/grad9.png",true),
                    gradientItem("10", "gradients/grad10.png",true))

            // The gradient selector uses the false-flag overload with no value factory. The item
            // value (a data-provider key) is written as "uri" in the gradient ref.
            Selectors.Utils.makeItemSelector(GRADIENT_ITEM, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_gradient),
                    fragment.activity.getString(R.string.parameter_gradient), gradients,
                    model.getRef("gradient"), "uri", R.drawable.ic_palette, false)

            // Range 0 to 100 on "intensity". The trailing arguments false, false, 1, false are the
            // pattern most float selectors here repeat, and entries differ from it only where a
            // flag is flipped.
            Selectors.Utils.makeFloatSelector(INTENSITY, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity), null,
                    model.getRef("intensity"), "intensity", R.drawable.ic_intensity, false, false, 1, false)
            // INTENSITY1 to INTENSITY5 are declared rather than made. They share the intensity ref
            // but each names its own parameter.
            Selectors.Utils.declareFloatSelector(INTENSITY1, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity1), null,
                    model.getRef("intensity"), "intensity1", R.drawable.ic_intensity, false, false, 1, false)
            Selectors.Utils.declareFloatSelector(INTENSITY2, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity2), null,
                    model.getRef("intensity"), "intensity2", R.drawable.ic_intensity, false, false, 1, false)
            Selectors.Utils.declareFloatSelector(INTENSITY3, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity3), null,
                    model.getRef("intensity"), "intensity3", R.drawable.ic_intensity, false, false, 1, false)
            Selectors.Utils.declareFloatSelector(INTENSITY4, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity4), null,
                    model.getRef("intensity"), "intensity4", R.drawable.ic_intensity, false, false, 1, false)
            Selectors.Utils.declareFloatSelector(INTENSITY5, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity5), null,
                    model.getRef("intensity"), "intensity5", R.drawable.ic_intensity, false, false, 1, false)

            // Same ref and parameter as INTENSITY, but bounded -100 to 100 instead of 0 to 100.
            Selectors.Utils.makeFloatSelector(INTENSITY_RELATIVE, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity), null,
                    model.getRef("intensity"), "intensity", R.drawable.ic_intensity, false, false, 1, false)
            // A 0 to 100 slider on reflectivity, made like INTENSITY.
            Selectors.Utils.makeFloatSelector(REFLECTIVITY, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_reflectivity), null,
                    model.getRef("reflectivity"), "reflectivity", R.drawable.ic_reflection, false, false, 1, false)
            // Writes "mode" as a 0 to 100 value with the integer-style first boolean false. The
            // MODE_ ranged keys below set that boolean true for the same parameter.
            Selectors.Utils.makeFloatSelector(MODE, fragment, toolbar, placer, 1000f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_mode), null,
                    model.getRef("mode"), "mode", R.drawable.ic_mode_dial, false, false, 1, false)
            // The first true boolean marks the count-like selectors. Range 4 to 400 on "count" in
            // the count ref.
            Selectors.Utils.makeFloatSelector(RESOLUTION_AS_COUNT, fragment, toolbar, placer, 500f, 4f, 400f,
                    fragment.activity.getString(R.string.parameter_resolution), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, false, 1, false)
            Selectors.Utils.makeFloatSelector(RESOLUTION_AS_COUNT_1000, fragment, toolbar, placer, 1000f, 4f, 1000f,
                    fragment.activity.getString(R.string.parameter_resolution), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, false, 1, false)
            // The only selector on the pixelCount ref, with the parameter "resolution" and a range
            // of 4 to 2500.
            Selectors.Utils.makeFloatSelector(RESOLUTION_2500, fragment, toolbar, placer, 1000f, 4f, 2500f,
                    fragment.activity.getString(R.string.parameter_resolution), null,
                    model.getRef("pixelCount"), "resolution", R.drawable.ic_discrete_increase, true, false, 1, false)
            // Range 0 to 100 on dampening. DAMPENING_RELATIVE below changes only the lower bound,
            // to -100.
            Selectors.Utils.makeFloatSelector(DAMPENING, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_dampening), null,
                    model.getRef("dampening"), "dampening", R.drawable.ic_dampening, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(DAMPENING_RELATIVE, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_dampening), null,
                    model.getRef("dampening"), "dampening", R.drawable.ic_dampening, false, false, 1, false)
            // The balance slider spans -100 to 100, centred on zero.
            Selectors.Utils.makeFloatSelector(BALANCE, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameters_balance), null,
                    model.getRef("balance"), "balance", R.drawable.ic_balance_simple, false, false, 1, false)
            // COUNT_1_10 leaves the final boolean false. COUNT_1_10_PRO, registered next, is
            // identical except that the final boolean is true.
            Selectors.Utils.makeFloatSelector(COUNT_1_10, fragment, toolbar, placer, 500f, 1f, 10f,
                    fragment.activity.getString(R.string.parameter_count), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, false, 1, false)
            Selectors.Utils.makeFloatSelector(COUNT_1_10_PRO, fragment, toolbar, placer, 500f, 1f, 10f,
                    fragment.activity.getString(R.string.parameter_count), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, false, 1, true)
            Selectors.Utils.makeFloatSelector(COUNT_1_32, fragment, toolbar, placer, 500f, 1f, 32f,
                    fragment.activity.getString(R.string.parameter_count), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, false, 1, false)
            // From COUNT_1_100 upward the second boolean is also true, alongside ranges that grow
            // to 1000 and 10000.
            Selectors.Utils.makeFloatSelector(COUNT_1_100, fragment, toolbar, placer, 500f, 1f, 100f,
                    fragment.activity.getString(R.string.parameter_count), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, true, 1, false)
            Selectors.Utils.makeFloatSelector(COUNT_1_1000, fragment, toolbar, placer, 500f, 1f, 1000f,
                    fragment.activity.getString(R.string.parameter_count), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, true, 1, false)
            Selectors.Utils.makeFloatSelector(COUNT_1_10000, fragment, toolbar, placer, 500f, 1f, 10000f,
                    fragment.activity.getString(R.string.parameter_count), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, true, 1, false)
            Selectors.Utils.makeFloatSelector(MODE_0_10, fragment, toolbar, placer, 500f, 0f, 10f,
                    fragment.activity.getString(R.string.parameter_mode), null,
                    model.getRef("mode"), "mode", R.drawable.ic_mode_dial, true, false, 1, false)
            // The upper bound 4095 matches the key name. The leading float argument grows with the
            // range here: 12000f for 4095, 24000f for 8191 and 8000f for 3455.
            Selectors.Utils.makeFloatSelector(MODE_0_4095, fragment, toolbar, placer, 12000f, 0f, 4095f,
                    fragment.activity.getString(R.string.parameter_mode), null,
                    model.getRef("mode"), "mode", R.drawable.ic_mode_dial, true, false, 1, false)
            Selectors.Utils.makeFloatSelector(MODE_0_8191, fragment, toolbar, placer, 24000f, 0f, 8191f,
                    fragment.activity.getString(R.string.parameter_mode), null,
                    model.getRef("mode"), "mode", R.drawable.ic_mode_dial, true, false, 1, false)
            Selectors.Utils.makeFloatSelector(MODE_0_3455, fragment, toolbar, placer, 8000f, 0f, 3455f,
                    fragment.activity.getString(R.string.parameter_mode), null,
                    model.getRef("mode"), "mode", R.drawable.ic_mode_dial, true, false, 1, false)
            // Same range as MODE_0_3455 but writes "mode2" with its own label, so the two can
            // coexist in one filter.
            Selectors.Utils.makeFloatSelector(MODE2_0_3455, fragment, toolbar, placer, 8000f, 0f, 3455f,
                    fragment.activity.getString(R.string.parameter_mode2), null,
                    model.getRef("mode"), "mode2", R.drawable.ic_mode_dial, true, false, 1, false)
            // TILE_MODE also writes "mode" in the mode ref, limited to 1 through 15.
            Selectors.Utils.makeFloatSelector(TILE_MODE, fragment, toolbar, placer, 500f, 1f, 15f,
                    fragment.activity.getString(R.string.parameter_tile_mode), null,
                    model.getRef("mode"), "mode", R.drawable.ic_mode_dial, true, false, 1, false)
            // LEVELS writes "count" like the COUNT_ keys but only spans 1 to 6, with a smaller
            // leading float of 200f.
            Selectors.Utils.makeFloatSelector(LEVELS, fragment, toolbar, placer, 200f, 1f, 6f,
                    fragment.activity.getString(R.string.parameter_levels), null,
                    model.getRef("count"), "count", R.drawable.ic_discrete_increase, true, false, 1, false)
            // The spike count starts at 2, not 1, and reaches 1000.
            Selectors.Utils.makeFloatSelector(SPIKE_COUNT, fragment, toolbar, placer, 500f, 2f, 1000f,
                    fragment.activity.getString(R.string.parameter_spike_count), null,
                    model.getRef("count"), "count", R.drawable.ic_reflect_count, true, true, 1, false)
            Selectors.Utils.makeFloatSelector(DISTORTION, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_distortion), null,
                    model.getRef("distortion"), "distortion", R.drawable.bump_height, false, false, 1, false)
            // SCALE_X and SCALE_Y are declared with a signed -100 to 100 range on the scale ref.
            Selectors.Utils.declareFloatSelector(SCALE_X, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_scale_x), null,
                    model.getRef("scale"), "scale_x", R.drawable.ic_intensity, false, false, 1, false)
            Selectors.Utils.declareFloatSelector(SCALE_Y, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_scale_y), null,
                    model.getRef("scale"), "scale_y", R.drawable.ic_intensity, false, false, 1, false)
            // The lower bound 1f / 100f evaluates to 0.01f, so the range spans 0.01 to 100 with
            // the second boolean set.
            Selectors.Utils.declareFloatSelector(TEXTURE_SCALE, fragment, toolbar, placer, 500f, 1f / 100f, 100f,
                    fragment.activity.getString(R.string.parameter_texture_scale),
                    fragment.activity.getString(R.string.parametershort_texture_scale),
                    model.getRef("scale"), "tex_scale", R.drawable.grid, false, true, 1, false)
            // Identical to TEXTURE_SCALE except that it writes "scale" instead of "tex_scale".
            Selectors.Utils.declareFloatSelector(TEXTURE_SCALE_AS_SCALE, fragment, toolbar, placer, 500f, 1f / 100f, 100f,
                    fragment.activity.getString(R.string.parameter_texture_scale),
                    fragment.activity.getString(R.string.parametershort_texture_scale),
                    model.getRef("scale"), "scale", R.drawable.grid, false, true, 1, false)
            // Radian selectors take min and max as Floats. -Math.PI.toFloat() gives about
            // -3.1415927f and Math.PI.toFloat() about 3.1415927f.
            Selectors.Utils.makeAngleInRadiansSelector(MODEL_ANGLE_NAMED_ANGLE, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_angle), null,
                    model.getRef("phase"), "model_angle", R.drawable.ic_angle, false)
            Selectors.Utils.makeAngleInRadiansSelector(ANGLE, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_angle), null,
                    model.getRef("phase"), "phase", R.drawable.ic_angle, false)
            // ANGLE_PRO differs from ANGLE only in the final boolean, passed as true here.
            Selectors.Utils.makeAngleInRadiansSelector(ANGLE_PRO, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_angle), null,
                    model.getRef("phase"), "phase", R.drawable.ic_angle, true)
            // ANGLE_ANGLE uses the angle ref, not phase, with the parameter angle_in_radians.
            Selectors.Utils.makeAngleInRadiansSelector(ANGLE_ANGLE, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_angle), null,
                    model.getRef("angle"), "angle_in_radians", R.drawable.ic_angle, false)
            Selectors.Utils.makeAngleInRadiansSelector(ANGLE2_PRO, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_angle), null,
                    model.getRef("phase"), "phase2", R.drawable.ic_angle, true)
            // (Math.PI * 2).toFloat() is about 6.2831855f, so this selector covers one full turn
            // starting at 0 rather than -π to π. It also passes a short label.
            Selectors.Utils.makeAngleInRadiansSelector(LIGHT_SOURCE_ANGLE, fragment, toolbar, placer, 0f, (Math.PI * 2).toFloat(),
                    fragment.activity.getString(R.string.parameter_light_source_angle),
                    fragment.activity.getString(R.string.parametershort_light_source_angle),
                    model.getRef("light_source_angle"), "light_source_angle", R.drawable.ic_light_source_angle, false)
            Selectors.Utils.makeFloatSelector(RADIUS, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_radius), null,
                    model.getRef("radius"), "radius", R.drawable.ic_circle, false, false, 1, false)
            // DETAIL is declared on the same radius ref and parameter as RADIUS, with its own
            // label.
            Selectors.Utils.declareFloatSelector(DETAIL, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_detail), null,
                    model.getRef("radius"), "radius", R.drawable.ic_circle, false, false, 1, false)
            // Radius variability lives in the radius ref beside "radius", under
            // radius_variability.
            Selectors.Utils.makeFloatSelector(RADIUS_VARIABILITY, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_radius_variability),
                    fragment.activity.getString(R.string.parameter_short_radius_variability),
                    model.getRef("radius"), "radius_variability", R.drawable.ic_radius_var, false, false, 1, false)
            // BLUR_RADIUS writes "radius" in the radius ref, not in the blur ref.
            Selectors.Utils.makeFloatSelector(BLUR_RADIUS, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_blur_radius), null,
                    model.getRef("radius"), "radius", R.drawable.ic_circle, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(VIGNETTING, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_vignetting), null,
                    model.getRef("vignetting"), "vignetting", R.drawable.ic_vignette, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(TOLERANCE, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_tolerance), null,
                    model.getRef("tolerance"), "tolerance", R.drawable.ic_intensity, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(NORMALIZE, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_normalize), null,
                    model.getRef("normalize"), "normalize", R.drawable.ic_normalize, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(PERTURBATION, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_perturbation), null,
                    model.getRef("perturbation"), "perturbation", R.drawable.ic_perturbate_empty, false, false, 1, false)
            // BLUR_BACKGROUND stores its value as "intensity" in the blur ref, next to the "blur"
            // parameter that BLUR and SMOOTHING write.
            Selectors.Utils.makeFloatSelector(BLUR_BACKGROUND, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_blur_background),
                    fragment.activity.getString(R.string.parameter_short_blur_background),
                    model.getRef("blur"), "intensity", R.drawable.ic_blur, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(BLUR, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_blur), null,
                    model.getRef("blur"), "blur", R.drawable.ic_blur, false, false, 1, false)
            // SMOOTHING duplicates BLUR's ref and parameter; only the label changes.
            Selectors.Utils.makeFloatSelector(SMOOTHING, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_smoothing), null,
                    model.getRef("blur"), "blur", R.drawable.ic_blur, false, false, 1, false)
            // Range 0 to 100 with a leading float of 1000f, twice the common 500f.
            Selectors.Utils.makeFloatSelector(GLOW, fragment, toolbar, placer, 1000f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_glow), null,
                    model.getRef("glow"), "glow", R.drawable.ic_glow, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(BLEND, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_blend), null,
                    model.getRef("blend"), "blend", R.drawable.ic_blur, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(COLOR_SCHEME, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_color_scheme), null,
                    model.getRef("color_scheme"), "color_scheme", R.drawable.ic_color_scheme, false, false, 1, false)

            // Declared with 1000f and the background ref. background_mode, written by the item
            // selectors further down, sits in the same ref.
            Selectors.Utils.declareFloatSelector(BACKGROUND_STYLE, fragment, toolbar, placer, 1000f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_background_style),
                    fragment.activity.getString(R.string.parametershort_background_style),
                    model.getRef("background"), "background_style", R.drawable.ic_bkgstyle, false, false, 1, false)

            // This declare overload takes one boolean before the int, then a final flag, which is
            // true here.
            Selectors.Utils.declareFloatSelector(ROUNDEDNESS, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_roundedness), null,
                    model.getRef("roundedness"), "roundedness", R.drawable.ic_roundedness, false, 1, true)
            Selectors.Utils.declareFloatSelector(HARDNESS, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_hardness), null,
                    model.getRef("hardness"), "hardness", R.drawable.ic_hardness, false, 1, true)
            // POWER and POWER_RELATIVE write the upper-case parameter "POWER". This one runs 1 to
            // 100 with the second boolean set.
            Selectors.Utils.declareFloatSelector(POWER, fragment, toolbar, placer, 500f, 1f, 100f,
                    fragment.activity.getString(R.string.parameter_power), null,
                    model.getRef("power"), "POWER", R.drawable.ic_power, false, true, 1, false)
            Selectors.Utils.declareFloatSelector(POWER_RELATIVE, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_power), null,
                    model.getRef("power"), "POWER", R.drawable.ic_power, false, false, 1, true)
            Selectors.Utils.declareFloatSelector(OFFSET1D, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_offset), null,
                    model.getRef("offset"), "offset", R.drawable.ic_offset, false, 1, true)
            // JULIANESS uses the transition ref and parameter with a 1000f leading float.
            Selectors.Utils.declareFloatSelector(JULIANESS, fragment, toolbar, placer, 1000f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_julianess), null,
                    model.getRef("transition"), "transition", R.drawable.ic_julia, false, 1, true)
            Selectors.Utils.makeFloatSelector(VARIABILITY, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_variability), null,
                    model.getRef("variability"), "variability", R.drawable.ic_variability, false, false, 1, false)
            Selectors.Utils.declareFloatSelector(REGULARITY, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_regularity), null,
                    model.getRef("regularity"), "regularity", R.drawable.ic_regular_grid, false, false, 1, false)
            // The random seed control spans -100 to 100 with a 3000f leading float, the largest
            // among the percentage-style ranges.
            Selectors.Utils.makeFloatSelector(RANDOMSEED, fragment, toolbar, placer, 3000f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_random_seed), null,
                    model.getRef("random"), "random_seed", R.drawable.ic_dice5, false, false, 1, false)
            Selectors.Utils.declareFloatSelector(SUB_ASPECT_RATIO, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameters_sub_aspect_ratio), null,
                    model.getRef("sub_aspect_ratio"), "sub_aspect_ratio", R.drawable.ic_sub_aspect_ratio, false, 1, false)
            // VIEW_ANGLE and MODEL_ANGLE are declared with the rotation label. They write
            // view_angle in the angle ref and model_angle in the phase ref.
            Selectors.Utils.declareAngleInRadiansSelector(VIEW_ANGLE, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_rotation), null,
                    model.getRef("angle"), "view_angle", R.drawable.ic_rotate, false)
            Selectors.Utils.declareAngleInRadiansSelector(MODEL_ANGLE, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_rotation), null,
                    model.getRef("phase"), "model_angle", R.drawable.ic_rotate, false)
            // The key constant is passed as the parameter name, so the value is stored under
            // "tex_angle" in the phase ref.
            Selectors.Utils.declareAngleInRadiansSelector(TEX_ANGLE, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_tex_angle), fragment.activity.getString(R.string.parameter_short_tex_angle),
                    model.getRef("phase"), TEX_ANGLE, R.drawable.ic_angle, false)
            // Dividing the Float π by 2f gives bounds of about ±1.5707964. The final boolean is
            // true.
            Selectors.Utils.declareAngleInRadiansSelector(PERSPECTIVE, fragment, toolbar, placer, -Math.PI.toFloat() / 2f, Math.PI.toFloat() / 2f,
                    fragment.activity.getString(R.string.parameter_perspective), null,
                    model.getRef("perspective"), "perspective", R.drawable.ic_perspective, true)

            // The _D keys repeat INTENSITY_RELATIVE and BALANCE through declareFloatSelector with
            // the shorter boolean list.
            Selectors.Utils.declareFloatSelector(INTENSITY_RELATIVE_D, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_intensity), null,
                    model.getRef("intensity"), "intensity", R.drawable.ic_intensity, false, 1, false)
            Selectors.Utils.declareFloatSelector(BALANCE_D, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameters_balance), null,
                    model.getRef("balance"), "balance", R.drawable.ic_balance_simple, false, 1, false)


            // THICKNESS, LENGTH and HEIGHT each have their own ref, all 0 to 100.
            Selectors.Utils.makeFloatSelector(THICKNESS, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_thickness), null,
                    model.getRef("thickness"), "thickness", R.drawable.ic_thickness, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(LENGTH, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_length), null,
                    model.getRef("length"), "length", R.drawable.ic_length, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(HEIGHT, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_height), null,
                    model.getRef("height"), "height", R.drawable.ic_height, false, false, 1, false)
            // LEFT, RIGHT, TOP and BOTTOM share the "border" ref, each with its own parameter and
            // icon.
            Selectors.Utils.makeFloatSelector(LEFT, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_left), null,
                    model.getRef("border"), "left", R.drawable.ic_left, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(RIGHT, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_right), null,
                    model.getRef("border"), "right", R.drawable.ic_right, false, false, 1, false)

            Selectors.Utils.makeFloatSelector(TOP, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_top), null,
                    model.getRef("border"), "top", R.drawable.ic_top, false, false, 1, false)
            Selectors.Utils.makeFloatSelector(BOTTOM, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_bottom), null,
                    model.getRef("border"), "bottom", R.drawable.ic_bottom, false, false, 1, false)

            // SEPARATION reuses the thickness icon but has its own separation ref.
            Selectors.Utils.makeFloatSelector(SEPARATION, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_separation), null,
                    model.getRef("separation"), "separation", R.drawable.ic_thickness, false, false, 1, false)
            // The pixelation control writes "lowres_color_bleed" in the pixelation ref over -100
            // to 100.
            Selectors.Utils.declareFloatSelector(PIXELATION, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_pixelation), null,
                    model.getRef("pixelation"), "lowres_color_bleed", R.drawable.ic_square_in_circle, false, 1, true)
            // The posterize count runs 2 to 256 with both booleans and the final flag true, and
            // writes "posterize_cout".
            Selectors.Utils.declareFloatSelector(POSTERIZE, fragment, toolbar, placer, 500f, 2f, 256f,
                    fragment.activity.getString(R.string.parameter_posterize), null,
                    model.getRef("posterize"), "posterize_cout", R.drawable.ic_posterize, true, true, 1, true)
            // Gamma spans -100 to 100, centred on zero.
            Selectors.Utils.declareFloatSelector(GAMMA, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_gamma), null,
                    model.getRef("gamma"), "gamma", R.drawable.ic_gamma, false, 1, true)
            Selectors.Utils.declareFloatSelector(SPECULAR, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_specular),
                    fragment.activity.getString(R.string.parametershort_specular),
                    model.getRef("specular"), "specular", R.drawable.ic_specular, false, 1, true)

            // The four made color selectors write color1 to color4 in the color ref, with the last
            // flag false.
            Selectors.Utils.makeMultiModeColorSelector(COLOR1A, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color1), null,
                    model.getRef("color"), "color1", true, false)
            Selectors.Utils.makeMultiModeColorSelector(COLOR2A, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color2), null,
                    model.getRef("color"), "color2", true, false)
            Selectors.Utils.makeMultiModeColorSelector(COLOR3A, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color3), null,
                    model.getRef("color"), "color3", true, false)
            Selectors.Utils.makeMultiModeColorSelector(COLOR4A, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color4), null,
                    model.getRef("color"), "color4", true, false)

            // The _PRO color keys are declared for the same color1 to color4 slots as COLOR1A to
            // COLOR4A, with the last flag true.
            Selectors.Utils.declareMultiModeColorSelector(COLOR1A_PRO, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color1), null,
                    model.getRef("color"), "color1", true, true)
            Selectors.Utils.declareMultiModeColorSelector(COLOR2A_PRO, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color2), null,
                    model.getRef("color"), "color2", true, true)
            Selectors.Utils.declareMultiModeColorSelector(COLOR3A_PRO, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color3), null,
                    model.getRef("color"), "color3", true, true)
            Selectors.Utils.declareMultiModeColorSelector(COLOR4A_PRO, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_color4), null,
                    model.getRef("color"), "color4", true, true)

            // AMBIENT, SOURCE, OBJECT and GLOW color map onto color1 to color4 in the same ref as
            // the COLOR keys, so either set edits the same stored colors.
            Selectors.Utils.declareMultiModeColorSelector(AMBIENT_COLOR, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_ambient_color), null,
                    model.getRef("color"), "color1", true, true)
            Selectors.Utils.declareMultiModeColorSelector(SOURCE_COLOR, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_source_color), null,
                    model.getRef("color"), "color2", true, true)
            Selectors.Utils.declareMultiModeColorSelector(OBJECT_COLOR, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_object_color), null,
                    model.getRef("color"), "color3", true, true)
            Selectors.Utils.declareMultiModeColorSelector(GLOW_COLOR, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_glow_color), null,
                    model.getRef("color"), "color4", true, true)
            // BACKGROUND_COLOR is the only color selector here that writes color5.
            Selectors.Utils.declareMultiModeColorSelector(BACKGROUND_COLOR, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameters_background_color), null,
                    model.getRef("color"), "color5", true, true)

            // The lighting controls all share the shadows ref. shadows, surface_smoothness and
            // normal_smoothing set the first boolean true.
            Selectors.Utils.declareFloatSelector(SHADOWS, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_shadows), null,
                    model.getRef("shadows"), "shadows", R.drawable.ic_shadow, true, 1, true)
            Selectors.Utils.declareFloatSelector(SURFACE_SMOOTHNESS, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_surface_smoothness),
                    fragment.activity.getString(R.string.parametersshort_surface_smoothness),
                    model.getRef("shadows"), "surface_smoothness", R.drawable.ic_cylinder_text, true, 1, true)
            Selectors.Utils.declareFloatSelector(NORMAL_SMOOTHING, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_normal_smoothing),
                    fragment.activity.getString(R.string.parametersshort_normal_smoothing),
                    model.getRef("shadows"), "normal_smoothing", R.drawable.ic_normals, true, 1, true)
            // Light source angles X and Y use -π to π radians inside the shadows ref, with the
            // final flag true.
            Selectors.Utils.declareAngleInRadiansSelector(LIGHT_SOURCE_ANGLE_X, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_light_source_angle_x),
                    fragment.activity.getString(R.string.parametershort_light_source_angle_x),
                    model.getRef("shadows"), "light_source_angle_x", R.drawable.ic_angle, true)
            Selectors.Utils.declareAngleInRadiansSelector(LIGHT_SOURCE_ANGLE_Y, fragment, toolbar, placer, -Math.PI.toFloat(), Math.PI.toFloat(),
                    fragment.activity.getString(R.string.parameter_light_source_angle_y),
                    fragment.activity.getString(R.string.parametershort_light_source_angle_y),
                    model.getRef("shadows"), "light_source_angle_y", R.drawable.ic_angle, true)
            // Light source distance sets the first boolean false, unlike the other shadows-ref
            // float selectors above it.
            Selectors.Utils.declareFloatSelector(LIGHT_SOURCE_DISTANCE, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_light_source_distance),
                    fragment.activity.getString(R.string.parametershort_light_source_distance),
                    model.getRef("shadows"), "light_source_distance", R.drawable.ic_lightdist, false, 1, true)

            // Each invocation builds a new list with one NamedFilter named "self". model.preFilter
            // is read inside the lambda, so each call sees the current value of that property, not
            // its value when the lambda was made.
            val candidatesProvider = TypedFunction0 {
                val result = ArrayList<NamedFilter>()
                result.add(NamedFilter("self", model.preFilter))
                result
            }
            // The same candidatesProvider instance is passed to all five bookmark selectors below,
            // each with the final flag true.
            Selectors.Utils.declareBookmarkSelector(DISPLACEMENT_FIELD, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_displacement_map), candidatesProvider,
                    model.getRef("source"), "source2", R.drawable.ic_bm_recall_field, true)
            Selectors.Utils.declareBookmarkSelector(DEPTH_MAP, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_depth_map), candidatesProvider,
                    model.getRef("source"), "source2", R.drawable.ic_depth_map_recall, true)
            // DEPTH_MAP2 writes "source" in the depth ref, while DEPTH_MAP writes "source2" in the
            // source ref.
            Selectors.Utils.declareBookmarkSelector(DEPTH_MAP2, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_depth_map), candidatesProvider,
                    model.getRef("depth"), "source", R.drawable.ic_depth_map_recall, true)
            // The background image bookmark writes "source3", so it does not overwrite the
            // "source2" slot used by the displacement, depth and color field keys.
            Selectors.Utils.declareBookmarkSelector(BACKGROUND_IMAGE, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_background), candidatesProvider,
                    model.getRef("source"), "source3", R.drawable.ic_bm_recall_image, true)
            Selectors.Utils.declareBookmarkSelector(COLOR_FIELD, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_color_field), candidatesProvider,
                    model.getRef("source"), "source2", R.drawable.ic_color_map, true)

            // Background mode items carry Constants values with localized labels and drawable
            // thumbnails, built for this list alone.
            val bgModes = Collections.makeArrayList(
                    SelectorBuilder.Item(Constants.SPHERE_MAP, fragment.getString(R.string.modeSphereMap), fragment.bitmapFromId(R.drawable.ic_circle)),
                    SelectorBuilder.Item(Constants.DOUBLE_PLANE, fragment.getString(R.string.modeDoublePlane), fragment.bitmapFromId(R.drawable.ic_double_plane)),
                    SelectorBuilder.Item(Constants.BOX_MAP, fragment.getString(R.string.modeBoxMap), fragment.bitmapFromId(R.drawable.ic_3d)))

            Selectors.Utils.declareItemSelector(BACKGROUND_MODE, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_background_modes),
                    fragment.activity.getString(R.string.parameter_background_modes), bgModes,
                    model.getRef("background"), "background_mode", R.drawable.ic_mode_dial)

            // The same three modes as bgModes, built again as new items, followed by
            // Constants.FIXED.
            val bgModesExt = Collections.makeArrayList(
                    SelectorBuilder.Item(Constants.SPHERE_MAP, fragment.getString(R.string.modeSphereMap), fragment.bitmapFromId(R.drawable.ic_circle)),
                    SelectorBuilder.Item(Constants.DOUBLE_PLANE, fragment.getString(R.string.modeDoublePlane), fragment.bitmapFromId(R.drawable.ic_double_plane)),
                    SelectorBuilder.Item(Constants.BOX_MAP, fragment.getString(R.string.modeBoxMap), fragment.bitmapFromId(R.drawable.ic_3d)),
                    SelectorBuilder.Item(Constants.FIXED, fragment.getString(R.string.modeFixed), fragment.bitmapFromId(R.drawable.brush_round_small_hard)))

            Selectors.Utils.declareItemSelector(BACKGROUND_MODE_EXT, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_background_modes),
                    fragment.activity.getString(R.string.parameter_background_modes), bgModesExt,
                    model.getRef("background"), "background_mode", R.drawable.ic_mode_dial)

            // The first item holds the String "default", and the rest hold Floats that run down
            // from 2.0 to 0.5. Each ratio above 1 has its reciprocal below 1: for example 16f/9f ≈
            // 1.7777778 pairs with 9f/16f = 0.5625, and 1.0 sits in the middle. Labels are null.
            val aspectRatios = Collections.makeArrayList(
                    SelectorBuilder.Item("default", null, fragment.bitmapFromId(R.drawable.ratiofree)),
                    SelectorBuilder.Item(2.0f, null, fragment.bitmapFromId(R.drawable.ratio2_1)),
                    SelectorBuilder.Item(16.0f / 9.0f, null, fragment.bitmapFromId(R.drawable.ratio16_9)),
                    SelectorBuilder.Item(16.0f / 10.0f, null, fragment.bitmapFromId(R.drawable.ratio16_10)),
                    SelectorBuilder.Item(3f / 2f, null, fragment.bitmapFromId(R.drawable.ratio3_2)),
                    SelectorBuilder.Item(4.0f / 3.0f, null, fragment.bitmapFromId(R.drawable.ratio4_3)),
                    SelectorBuilder.Item(5.0f / 4.0f, null, fragment.bitmapFromId(R.drawable.ratio5_4)),
                    SelectorBuilder.Item(1.0f, null, fragment.bitmapFromId(R.drawable.ratio1_1)),
                    SelectorBuilder.Item(4.0f / 5.0f, null, fragment.bitmapFromId(R.drawable.ratio4_5)),
                    SelectorBuilder.Item(3.0f / 4.0f, null, fragment.bitmapFromId(R.drawable.ratio3_4)),
                    SelectorBuilder.Item(2.0f / 3.0f, null, fragment.bitmapFromId(R.drawable.ratio2_3)),
                    SelectorBuilder.Item(10.0f / 16.0f, null, fragment.bitmapFromId(R.drawable.ratio10_16)),
                    SelectorBuilder.Item(9.0f / 16.0f, null, fragment.bitmapFromId(R.drawable.ratio9_16)),
                    SelectorBuilder.Item(0.5f, null, fragment.bitmapFromId(R.drawable.ratio1_2)))

            Selectors.Utils.declareItemSelector(ASPECT_RATIO, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_aspect_ratio),
                    fragment.activity.getString(R.string.parameter_aspect_ratio), aspectRatios,
                    model.getRef("aspect_ratio"), "aspect_ratio", R.drawable.ic_aspect_ratio)

            // The six base locus items in display order: 100%, Inside, Outside, Square, Block
            // glitch, Hue Select. Each value pairs a locus code with a DelegationMode.
            val list = Collections.makeArrayList(
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusNone, FragmentMain.DelegationMode.None), "100%", fragment.bitmapFromId(R.drawable.item_all)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusInside, FragmentMain.DelegationMode.ScaleAndPanLocus3), "Inside", fragment.bitmapFromId(R.drawable.item_inside_circle)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusOutside, FragmentMain.DelegationMode.ScaleAndPanLocus2), "Outside", fragment.bitmapFromId(R.drawable.item_outside_circle)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusSquare, FragmentMain.DelegationMode.ScaleAndPanLocus1), "Square", fragment.bitmapFromId(R.drawable.item_square)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusBlocks, FragmentMain.DelegationMode.ScaleAndPanLocus5), "Block glitch", fragment.bitmapFromId(R.drawable.item_blocks)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusHue, FragmentMain.DelegationMode.ScaleAndPanLocus4), "Hue Select", fragment.bitmapFromId(R.drawable.item_hue_select)))

            // The extra locus modes go at fixed positions in the list
            if (LOCUS8MODES) {
                // Inserting at index 1 shifts every later item by one, giving None, Blend, Inside,
                // Outside, Square, Block glitch, Hue Select.
                list.add(1, SelectorBuilder.Item(ValueWithLocusDelegation(locusBlend, FragmentMain.DelegationMode.ScaleAndPanLocus7), "Blend", fragment.bitmapFromId(R.drawable.item_fade)))
                // Index 5 is counted after the Blend insert above, so Scanlines lands between
                // Square and Block glitch. Reordering these two add calls would put Scanlines
                // somewhere else.
                list.add(5, SelectorBuilder.Item(ValueWithLocusDelegation(locusScanlines, FragmentMain.DelegationMode.ScaleAndPanLocus8), "Scanlines", fragment.bitmapFromId(R.drawable.item_scanlines)))
            }

            // LOCUS_MODE offers either six or eight items depending on LOCUS8MODES. It writes
            // locus_mode in the locus ref.
            Selectors.Utils.declareItemSelector(LOCUS_MODE, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_locus), fragment.activity.getString(R.string.parameter_locus),
                    list,
                    model.getRef("locus"), "locus_mode", R.drawable.ic_target)

            // Same six items as the base list, plus Color Change (code 6) appended at the end,
            // seven in all.
            val listCD = Collections.makeArrayList(
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusNone, FragmentMain.DelegationMode.None), "100%", fragment.bitmapFromId(R.drawable.item_all)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusInside, FragmentMain.DelegationMode.ScaleAndPanLocus3), "Inside", fragment.bitmapFromId(R.drawable.item_inside_circle)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusOutside, FragmentMain.DelegationMode.ScaleAndPanLocus2), "Outside", fragment.bitmapFromId(R.drawable.item_outside_circle)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusSquare, FragmentMain.DelegationMode.ScaleAndPanLocus1), "Square", fragment.bitmapFromId(R.drawable.item_square)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusBlocks, FragmentMain.DelegationMode.ScaleAndPanLocus5), "Block glitch", fragment.bitmapFromId(R.drawable.item_blocks)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusHue, FragmentMain.DelegationMode.ScaleAndPanLocus4), "Hue Select", fragment.bitmapFromId(R.drawable.item_hue_select)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusColorChange, FragmentMain.DelegationMode.ScaleAndPanLocus6), "Color Change", fragment.bitmapFromId(R.drawable.item_color_distance)))

            // The same two inserts at indexes 1 and 5. Color Change stays last, so the nine-item
            // result is 100%, Blend, Inside, Outside, Square, Scanlines, Block glitch, Hue Select,
            // Color Change.
            if (LOCUS8MODES) {
                listCD.add(1, SelectorBuilder.Item(ValueWithLocusDelegation(locusBlend, FragmentMain.DelegationMode.ScaleAndPanLocus7), "Blend", fragment.bitmapFromId(R.drawable.item_fade)))
                listCD.add(5, SelectorBuilder.Item(ValueWithLocusDelegation(locusScanlines, FragmentMain.DelegationMode.ScaleAndPanLocus8), "Scanlines", fragment.bitmapFromId(R.drawable.item_scanlines)))
            }


            Selectors.Utils.declareItemSelector(LOCUS_MODE_WITH_CD, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_locus), fragment.activity.getString(R.string.parameter_locus),
                    listCD,
                    model.getRef("locus"), "locus_mode", R.drawable.ic_target)

            // Written out in the same nine-item order that listCD reaches when LOCUS8MODES is
            // true, but built without consulting that flag.
            val listLocus8 = Collections.makeArrayList(
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusNone, FragmentMain.DelegationMode.None), "100%", fragment.bitmapFromId(R.drawable.item_all)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusBlend, FragmentMain.DelegationMode.ScaleAndPanLocus7), "Blend", fragment.bitmapFromId(R.drawable.item_fade)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusInside, FragmentMain.DelegationMode.ScaleAndPanLocus3), "Inside", fragment.bitmapFromId(R.drawable.item_inside_circle)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusOutside, FragmentMain.DelegationMode.ScaleAndPanLocus2), "Outside", fragment.bitmapFromId(R.drawable.item_outside_circle)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusSquare, FragmentMain.DelegationMode.ScaleAndPanLocus1), "Square", fragment.bitmapFromId(R.drawable.item_square)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusScanlines, FragmentMain.DelegationMode.ScaleAndPanLocus8), "Scanlines", fragment.bitmapFromId(R.drawable.item_scanlines)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusBlocks, FragmentMain.DelegationMode.ScaleAndPanLocus5), "Block glitch", fragment.bitmapFromId(R.drawable.item_blocks)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusHue, FragmentMain.DelegationMode.ScaleAndPanLocus4), "Hue Select", fragment.bitmapFromId(R.drawable.item_hue_select)),
                    SelectorBuilder.Item(ValueWithLocusDelegation(locusColorChange, FragmentMain.DelegationMode.ScaleAndPanLocus6), "Color Change", fragment.bitmapFromId(R.drawable.item_color_distance)))


            // Registered with the same ref and locus_mode parameter as the other two locus
            // selectors.
            Selectors.Utils.declareItemSelector(LOCUS_MODE8, fragment, toolbar, placer,
                    fragment.activity.getString(R.string.parameter_locus), fragment.activity.getString(R.string.parameter_locus),
                    listLocus8,
                    model.getRef("locus"), "locus_mode", R.drawable.ic_target)

            // DITHERING, SCANLINES and COVERAGE are declared 0 to 100 sliders, each with its own
            // ref.
            Selectors.Utils.declareFloatSelector(DITHERING, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_dithering), null,
                    model.getRef("dithering"), "dithering", R.drawable.ic_dithering, false, 1, false)
            Selectors.Utils.declareFloatSelector(SCANLINES, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_scanlines), null,
                    model.getRef("scanlines"), "scanlines", R.drawable.ic_streak, false, 1, false)
            Selectors.Utils.declareFloatSelector(COVERAGE,fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameters_coverage), null,
                    model.getRef("coverage"), "coverage", R.drawable.ic_piechart, false, 1, false)
        }

        /**
         * Registers the color-adjustment selectors: channel offsets, contrast, saturation, hue,
         * halftone modes, blade count, hue shifts by tone, and the in/out pairs. It follows the
         * same per-key pattern as initGenericParameters against one fragment, toolbar and placer.
         */
        fun initColorParameters(fragment: FragmentMain, toolbar: Toolbar, placer: TypedThunk1<View>) {

            // The fragment's model supplies every ref below through getRef by name.
            val model = fragment.model
            // A local alias so that each registration call reads selectors.make... instead of
            // Selectors.Utils.make....
            val selectors = Selectors.Utils

            // Color
            selectors.makeFloatSelector(RED, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_red), null,
                    model.getRef("color"),
                    "red", R.drawable.ic_red_intensity, false, false)
            // RED, GREEN and BLUE use the makeFloatSelector overload that ends after two booleans.
            // Each spans -100 to 100 in the color ref.
            selectors.makeFloatSelector(GREEN, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_green), null,
                    model.getRef("color"),
                    "green", R.drawable.ic_green_intensity, false, false)
            selectors.makeFloatSelector(BLUE, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_blue), null,
                    model.getRef("color"),
                    "blue", R.drawable.ic_blue_intensity, false, false)
            // CONTRAST is made over -100 to 100. CONTRAST_IN and CONTRAST_OUT below allow -200 as
            // the lower bound.
            selectors.makeFloatSelector(CONTRAST, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_contrast), null,
                    model.getRef("contrast"),
                    "contrast", R.drawable.ic_action_contrast, false, false, 1, false)
            selectors.makeFloatSelector(SATURATION, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation), null,
                    model.getRef("saturation"),
                    "saturation", R.drawable.ic_action_saturation, false, false, 1, false)
            // SATURATION2 writes "saturation2" in the saturation ref beside SATURATION's
            // "saturation".
            selectors.makeFloatSelector(SATURATION2, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation), null,
                    model.getRef("saturation"),
                    "saturation2", R.drawable.ic_action_saturation, false, false, 1, false)
            // The hue selector takes no range arguments, unlike the float and angle selectors.
            selectors.makeHueSelector(HUE, fragment, toolbar, placer,
                    fragment.getString(R.string.parameter_hue), null,
                    model.getRef("hue"),
                    "hue", R.drawable.ic_hue, false)
            // HUE_OFFSET writes the parameter "hue_offsets" in the hue ref.
            selectors.makeHueSelector(HUE_OFFSET, fragment, toolbar, placer,
                    fragment.getString(R.string.parameter_hue_offset), null,
                    model.getRef("hue"),
                    "hue_offsets", R.drawable.ic_hue, false)
            // Color variability uses the short two-boolean overload like RED, GREEN and BLUE, but
            // over 0 to 100.
            selectors.makeFloatSelector(COLOR_VARIABILITY, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_color_variability), null,
                    model.getRef("color"),
                    "color_variability", R.drawable.ic_hue_var, false, false)
            // DISPERSION passes a short label. SCATTER and FOG pass null for it.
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
            // Falloff writes "dampening" into the falloff ref with the dampening icon.
            selectors.makeFloatSelector(FALLOFF, fragment, toolbar, placer, 500f, 0f, 100f,
                    fragment.activity.getString(R.string.parameter_falloff), null,
                    model.getRef("falloff"),
                    "dampening", R.drawable.ic_dampening, false, false, 1, false)

            // The explicit type argument fixes the list's element type to SelectorBuilder.Item.
            // Values are String codes, labels are shown as written, four entries reuse the wave
            // thumbnail, and each item passes two false flags.
            val halftoneModes = Collections.makeArrayList<SelectorBuilder.Item>(
                    SelectorBuilder.Item("RGB_GRID", "Grid RGB", fragment.bitmapFromId(R.drawable.s_grid_points), false, false),
                    SelectorBuilder.Item("CIRCULAR_POINTS_RGB", "Circular RGB", fragment.bitmapFromId(R.drawable.s_circular), false, false),
                    SelectorBuilder.Item("WAVE_RGB", "Wave RGB", fragment.bitmapFromId(R.drawable.s_wave), false, false),
                    SelectorBuilder.Item("L3", "L3", fragment.bitmapFromId(R.drawable.s_wave), false, false),
                    SelectorBuilder.Item("MIXED_RGB", "MIXED_RGB", fragment.bitmapFromId(R.drawable.s_wave), false, false),
                    SelectorBuilder.Item("L6", "L6", fragment.bitmapFromId(R.drawable.s_wave), false, false)
            )
            // Written as "mode" in the halftone ref. The label comes from fragment.getString
            // rather than fragment.activity.getString.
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
            // SHADOWS_HUE_SHIFT, MIDTONES_HUE_SHIFT and HIGHLIGHTS_HUE_SHIFT are degree selectors
            // over -180 to 180, writing shadows, midtones and highlights in the hue ref.
            selectors.makeAngleInDegreesSelector(MIDTONES_HUE_SHIFT, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_midtones), null,
                    model.getRef("hue"), "midtones", R.drawable.ic_intensity_mid, false)
            // Only the icon and the label differ from the shadows and midtones hue shifts.
            selectors.makeAngleInDegreesSelector(HIGHLIGHTS_HUE_SHIFT, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_highlights), null,
                    model.getRef("hue"), "highlights", R.drawable.ic_intensity_light, false)

            // Input/Output parameters
            selectors.declareFloatSelector(SATURATION_IN, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation_in),
                    fragment.activity.getString(R.string.parametershort_saturation_in),
                    model.getRef("saturation"),
                    "saturation", R.drawable.ic_action_saturation, false, 1, false)
            // The output saturation writes "saturation2", so SATURATION2 and SATURATION_OUT edit
            // the same slot.
            selectors.declareFloatSelector(SATURATION_OUT, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation_out),
                    fragment.activity.getString(R.string.parametershort_saturation_out),
                    model.getRef("saturation"),
                    "saturation2", R.drawable.ic_action_saturation, false, 1, false)
            // Contrast in/out allow -200 to 100, an asymmetric range unlike the -100 to 100 of
            // CONTRAST.
            selectors.declareFloatSelector(CONTRAST_IN, fragment, toolbar, placer, 500f, -200f, 100f,
                    fragment.activity.getString(R.string.parameter_contrast_in), null,
                    model.getRef("contrast"),
                    "contrast", R.drawable.ic_action_contrast, false, 1, false)
            // Writes "contrast2", the output counterpart of "contrast".
            selectors.declareFloatSelector(CONTRAST_OUT, fragment, toolbar, placer, 500f, -200f, 100f,
                    fragment.activity.getString(R.string.parameter_contrast_out), null,
                    model.getRef("contrast"),
                    "contrast2", R.drawable.ic_action_contrast, false, 1, false)
            // Brightness in writes "brightness" in the brightness ref, the same slot
            // BRIGHTNESS_MUL writes.
            selectors.declareFloatSelector(BRIGHTNESS_IN, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_brightness_in),
                    fragment.activity.getString(R.string.parametershort_brightness_in),
                    model.getRef("brightness"),
                    "brightness", R.drawable.ic_action_luminosity, false, 1, false)
            // Brightness out writes "brightness2" in the same ref.
            selectors.declareFloatSelector(BRIGHTNESS_OUT, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_brightness_out),
                    fragment.activity.getString(R.string.parametershort_brightness_out),
                    model.getRef("brightness"),
                    "brightness2", R.drawable.ic_action_luminosity, false, 1, false)
            // BRIGHTNESS_MUL matches BRIGHTNESS_IN's ref and parameter. Only the label and the
            // lack of a short label differ.
            selectors.declareFloatSelector(BRIGHTNESS_MUL, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_brightness), null,
                    model.getRef("brightness"),
                    "brightness", R.drawable.ic_action_luminosity, false, 1, false)
            // SATURATION_MUL writes "saturation", the same slot as SATURATION and SATURATION_IN.
            selectors.declareFloatSelector(SATURATION_MUL, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_saturation), null,
                    model.getRef("saturation"),
                    "saturation", R.drawable.ic_action_saturation, false, 1, false)
            // HUE_MUL stores a -100 to 100 float under "hue". HUE (hue selector) and HUE_SHIFT_IN
            // (degrees) store into that same parameter.
            selectors.declareFloatSelector(HUE_MUL, fragment, toolbar, placer, 500f, -100f, 100f,
                    fragment.activity.getString(R.string.parameter_hue), null,
                    model.getRef("hue"),
                    "hue", R.drawable.ic_hue, false, 1, false)
            // Hue shift in spans -180 to 180 degrees on "hue", with the final flag true.
            selectors.declareAngleInDegreesSelector(HUE_SHIFT_IN, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_hue_shift_in), null,
                    model.getRef("hue"), "hue", R.drawable.ic_hue, true)
            // Hue shift out writes "hue2", the output counterpart of "hue" in the hue ref.
            selectors.declareAngleInDegreesSelector(HUE_SHIFT_OUT, fragment, toolbar, placer, -180f, 180f,
                    fragment.activity.getString(R.string.parameters_hue_shift_out), null,
                    model.getRef("hue"), "hue2", R.drawable.ic_hue, true)

        }
    }

    /** The same keys, for callers that name or import Parameters.Utils. */
    object Utils : Keys()
}
