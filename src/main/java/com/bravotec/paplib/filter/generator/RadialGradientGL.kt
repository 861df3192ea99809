/*
 * Generates a radial gradient between two colors with no source bitmap. It passes the colors, a
 * posterize count and a hardness to the generator_radial_gradient program. completeProgram reads
 * each value from the argument map, defaulting to black, white, 256 and 50. The two create
 * overloads fill those keys together with the model_* placement and aspect_ratio keys that the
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

class RadialGradientGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)
        // The key is spelled posterize_cout here and in both create overloads, so a caller setting
        // any other spelling leaves the 256 default in place.
        val posterizeCount = Filter.getFloat("posterize_cout", args, 256F)
        val hardness = Filter.getFloat("hardness", args, 50F)

        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_PosterizeCount", 21, posterizeCount)
        program.add("u_Hardness", 21, hardness)
    }

    override fun copy(): Filter {
        val result = RadialGradientGL()
        copyChildren(result)

        return result
    }

    /**
     * Returns the same uid for every argument set, shared by all RadialGradientGL instances.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "radial_gradient_gl"
    }

    override fun getProgramFileName(): String {
        return "generator_radial_gradient"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = RadialGradientGL::class.java.toString()

        @JvmStatic
        fun create(color1: Int, color2: Int): Filter {
            val filter = RadialGradientGL()
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)

            filter.setArg("model_x", 0F)
            filter.setArg("model_y", 0F)
            filter.setArg("model_scale", 1F)
            filter.setArg("model_angle", 0F)
            filter.setArg("aspect_ratio", 1F)

            filter.setArg("posterize_cout", 256F)
            filter.setArg("hardness", 50F)


            return filter
        }


        /**
         * Positioned variant: tx, ty and scale go to model_x, model_y and model_scale, and
         * hardness is passed through as given. The angle stays 0 and the posterize count stays
         * 256, as in the centered overload.
         */
        @JvmStatic
        fun create(color1: Int, color2: Int, tx: Float, ty: Float, scale: Float, hardness: Float): Filter {
            val filter = RadialGradientGL()
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)

            filter.setArg("model_x", tx)
            filter.setArg("model_y", ty)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0F)
            filter.setArg("aspect_ratio", 1F)

            filter.setArg("posterize_cout", 256F)
            filter.setArg("hardness", hardness)


            return filter
        }

    }
}
