/*
 * Builds a per-pixel GL pass that uploads two colors, each paired with its own offset and scale,
 * plus dampening and blur factors, to the shader named glitch_rgb_2color_offset. completeProgram
 * reads every value from the args map with a fallback, so a filter lacking an argument still gets
 * grey colors, zero offsets, unit scales and 100 for blur and dampening. As with the other filters
 * here, its program is keyed by one uid shared by all instances, and create writes the full
 * argument set.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class ColorOffsetGL : ImagePerPixelTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        // The "vignetting" argument is passed to the shader as its dampening factor
        program.add("u_Dampening", 21, getFloat("vignetting", args, 100f))
        program.add("u_Blur", 21, getFloat("blur", args, 100f))
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))
        // Each run block scopes its locals so both halves can reuse the names scale and mat. The
        // matrix from getTransform is inverted before upload, so the shader receives the inverse
        // of the transform built from that color's x, y and scale.
        run {
            val x1 = getFloat("x1", args, 0f)
            val y1 = getFloat("y1", args, 0f)
            val scale = getFloat("scale1", args, 1f)
            val mat = ImageTransformGL.getTransform(x1, y1, scale, 0f)
            program.add("u_ModelTransform1", 33, ImageTransformGL.inverse(mat).array)
        }
        run {
            val x2 = getFloat("x2", args, 0f)
            val y2 = getFloat("y2", args, 0f)
            val scale = getFloat("scale2", args, 1f)
            val mat = ImageTransformGL.getTransform(x2, y2, scale, 0f)
            program.add("u_ModelTransform2", 33, ImageTransformGL.inverse(mat).array)
        }
    }

    override fun copy(): Filter {
        val f = ColorOffsetGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "color_offset_gl"

    override fun getProgramFileName(): String = "glitch_rgb_2color_offset"

    override fun isIntensityBlendable(): Boolean = true

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = ColorOffsetGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?,
                   vignetting: Float,
                   color1: Int,
                   color2: Int,
                   x1: Float, y1: Float, scale1: Float,
                   x2: Float, y2: Float, scale2: Float): Filter {
            val filter = ColorOffsetGL()
            filter.setArg("source", source)
            // Blur is fixed at 0.0 here, a Double literal, while completeProgram falls back to 100
            // when the argument is absent; create offers no blur parameter.
            filter.setArg("blur", 0.0)
            filter.setArg("vignetting", vignetting)
            filter.setArg("x1", x1)
            filter.setArg("y1", y1)
            filter.setArg("scale1", scale1)
            filter.setArg("color1", color1)
            filter.setArg("x2", x2)
            filter.setArg("y2", y2)
            filter.setArg("scale2", scale2)
            filter.setArg("color2", color2)
            return filter
        }
    }
}
