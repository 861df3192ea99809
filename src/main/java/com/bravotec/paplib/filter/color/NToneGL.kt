/*
 * Recolors an image through a 256-entry palette built from one to three colors. completeProgram
 * reads the arguments, picks a computeColorMap call based on which of color2 and color3 are set,
 * and passes the result as a 256x1 ARGB_8888 bitmap named u_Palette. computeColorMap builds a ramp
 * of black, then each color with its saturation scaled and its lightness pulled toward an evenly
 * spaced target, then white. It then interpolates that ramp across 256 entries.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Bitmap
import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.ImageTransform
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Bitmaps
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.HSLColor
import java.util.HashMap
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

class NToneGL : ImagePerPixelTransformGL() {
    companion object {
        val TAG = NToneGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * The three factories differ only in how many color arguments they store; intensity,
         * saturation and normalize are stored as given.
         */
        @JvmStatic
        fun createDuotone(source: Filter, intensity: Float, saturation: Float, normalize: Float, color1: Int): Filter {
            val filter = NToneGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("saturation", saturation)
            filter.setArg("normalize", normalize)
            filter.setArg("color1", color1)
            return filter
        }

        @JvmStatic
        fun createTritone(source: Filter, intensity: Float, saturation: Float, normalize: Float, color1: Int, color2: Int): Filter {
            val filter = NToneGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("saturation", saturation)
            filter.setArg("normalize", normalize)
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)
            return filter
        }

        @JvmStatic
        fun createQuadtone(source: Filter, intensity: Float, saturation: Float, normalize: Float, color1: Int, color2: Int, color3: Int): Filter {
            val filter = NToneGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("saturation", saturation)
            filter.setArg("normalize", normalize)
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)
            filter.setArg("color3", color3)
            return filter
        }
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        val saturate = getFloat("saturation", args, 0f)
        program.add("u_Saturation", 21, saturate)
        // normalize falls back to 100, and at that value computeColorMap replaces each color's
        // lightness entirely with its evenly spaced target.
        val normalize = ImageTransform.getFloat("normalize", args, 100f)
        val col1 = ImageTransform.getInt("color1", args, Color.RED)
        val col2 = ImageTransform.getInteger("color2", args, null)
        val col3 = ImageTransform.getInteger("color3", args, null)
        // When color3 is set, this branch asserts that color2 is non-null, so color3 requires
        // color2 to be set as well.
        val colorMap = if (col3 == null) {
            if (col2 == null) computeColorMap(saturate, normalize, col1)
            else computeColorMap(saturate, normalize, col1, col2)
        } else computeColorMap(saturate, normalize, col1, col2!!, col3)
        // computeColorMap always returns exactly 256 ints, which matches the 256x1 bitmap size.
        program.add("u_Palette", 101, 1, Bitmap.createBitmap(colorMap, 256, 1, Bitmap.Config.ARGB_8888))
    }

    override fun getName() = "ntone_gl"
    override fun getProgramFileName() = "color_lightness_mapping"
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true

    override fun copy(): Filter {
        val filter = NToneGL()
        copyChildren(filter)
        return filter
    }

    /**
     * Both percent inputs are scaled by 0.01; a negative saturation rotates the hue by 180
     * degrees, and its absolute value still scales the saturation.
     */
    fun computeColorMap(saturation: Float, normalizeLightness: Float, vararg colors: Int): IntArray {
        val range = colors.size
        // The ramp holds black, one stop per color and white, so two colors give 4 stops.
        val rampSize = range + 2
        val stoppedMap = IntArray(rampSize)

        val saturateInt = saturation * 0.01f
        val normalizeInt = normalizeLightness * 0.01f

        var stopIndex = 0

        stoppedMap[stopIndex++] = Color.BLACK // begin

        for (i in 0 until range) {
            // This is the evenly spaced target lightness for this stop, as a percentage. With two
            // colors, there are 3 gaps, so the targets are about 33 and 67.
            val s = ((100 * (i + 1)).toFloat() / (range + 1))
            val hsl = HSLColor.fromRGB(colors[i])

            // hsl holds hue, saturation, lightness
            if (saturation < 0) {
                hsl[0] += 180.0f
            }

            // Example: a saturation of 50 halves the color's HSL saturation, and the result is
            // capped at 100.
            hsl[1] = min(100f, hsl[1] * abs(saturateInt))
            // Example: with normalize 50, a lightness of 80 and a target of 33.3, the result is
            // 33.3*0.5 + 80*0.5 = 56.7.
            hsl[2] = s * normalizeInt + hsl[2] * (1 - normalizeInt)

            stoppedMap[stopIndex++] = HSLColor.toRGB(hsl)
        }

        stoppedMap[stopIndex++] = Color.WHITE // end

        // expand out to 256 entries

        val expandedMap = IntArray(256)

        // Each segment covers 255/(range+1) entries; with two colors that is 85, so entry 100
        // lands in segment 1 at fraction 15/85, between the first and second color.
        val segment = 255f / (range + 1)

        for (i in expandedMap.indices) {
            val virtualStop = i.toFloat()
            // The min keeps colorStop+1 inside the ramp: with two colors, entry 255 gives
            // floor(255/85) = 3, which is clamped to 2, so that entry uses the second color and
            // white at fraction 1.0.
            val colorStop = min(floor(virtualStop / segment).toInt(), range)
            val virtualStart = colorStop * segment
            val color = Bitmaps.interpolateColors((virtualStop - virtualStart) / segment,
                    stoppedMap[colorStop], stoppedMap[colorStop + 1])
            expandedMap[i] = color
        }

        return expandedMap
    }
}
