/*
 * Generates a rounded rectangle in two colors without a source bitmap. It fills the
 * generator_rounded_rect program with the colors, a posterize count, hardness, roundedness and an
 * inner aspect ratio. Each value comes from the argument map with a default when absent, and
 * sub_aspect_ratio is turned from an exponent into a ratio before being passed on. The create
 * factory writes every key read here plus the model_* and aspect_ratio keys the
 * ImageGeomTransformGL base uses.
 */
package com.bravotec.paplib.filter.generator

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class RoundedRectangleGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)
        // Read under the key posterize_cout, the same key that create writes.
        val posterizeCount = Filter.getFloat("posterize_cout", args, 256F)
        val hardness = Filter.getFloat("hardness", args, 50F)
        val roundedness = Filter.getFloat("roundedness", args, 50F)
        // sub_aspect_ratio is an exponent of 1.03, so 0 gives 1, 10 gives about 1.344 and -10
        // gives about 0.744. Each unit step multiplies the ratio by 1.03, and the result stays
        // positive for any input.
        val subAspectRatio = Math.pow(1.03, Filter.getFloat("sub_aspect_ratio", args, 0F).toDouble()).toFloat()

        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_PosterizeCount", 21, posterizeCount)
        program.add("u_Hardness", 21, hardness)
        program.add("u_Roundedness", 21, roundedness)
        program.add("u_SubAspectRatio", 21, subAspectRatio)
    }

    override fun copy(): Filter {
        val result = RoundedRectangleGL()
        copyChildren(result)

        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "rounded_rect_gl"
    }

    override fun getProgramFileName(): String {
        return "generator_rounded_rect"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = RoundedRectangleGL::class.java.toString()

        /**
         * Here angle comes before scale, the reverse of the LinesGL and MoireGL create order. The
         * shape is centered with aspect_ratio 1, a posterize count of 256 and a sub_aspect_ratio
         * of 0, which gives a ratio of 1.
         */
        @JvmStatic
        fun create(color1: Int, color2: Int, angle: Float, scale: Float, hardness: Float, roundedness: Float): Filter {
            val filter = RoundedRectangleGL()
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)

            filter.setArg("model_x", 0F)
            filter.setArg("model_y", 0F)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", angle)
            filter.setArg("aspect_ratio", 1F)

            filter.setArg("roundedness", roundedness)
            filter.setArg("hardness", hardness)
            filter.setArg("posterize_cout", 256F)
            filter.setArg("sub_aspect_ratio", 0F)

            return filter
        }
    }
}
