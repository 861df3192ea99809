/*
 * Configures a two-color linear gradient generator filter drawn by the GLSL program
 * generator_linear_gradient, with no source bitmap needed. Either create overload stores the two
 * colors, the transform values and a posterize count as named arguments. completeProgram later
 * reads the colors and posterize_cout back from the argument map and sends them as two vec4
 * uniforms and one float uniform. All instances report the same program uid.
 */
package com.bravotec.paplib.filter.generator

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class LinearGradientGL : ImageGeomTransformGL() {

    companion object {
        /**
         * Generated once when the companion object is first used, then returned by getProgramUid
         * for every instance and argument map.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = LinearGradientGL::class.java.toString()

        /**
         * Create custom filter
         */
        @JvmStatic
        fun create(color1: Int, color2: Int, angle: Float): Filter {
            return LinearGradientGL().apply {
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("model_x", 0.0f)
                setArg("model_y", 0.0f)
                setArg("model_scale", 1.0f)
                setArg("model_angle", angle)
                setArg("aspect_ratio", 1.0f)
                // 256 equals the fallback in completeProgram, so u_PosterizeCount is 256 whether
                // or not this key is present.
                setArg("posterize_cout", 256.0f)
            }
        }

        @JvmStatic
        fun create(color1: Int, color2: Int, angle:Float, scale: Float): Filter {
            return LinearGradientGL().apply {
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("model_x", 0.0f)
                setArg("model_y", 0.0f)
                setArg("model_scale", scale)
                setArg("model_angle", angle)
                setArg("aspect_ratio", 1.0f)
                setArg("posterize_cout", 256.0f)
            }
        }
    }

    override fun requiresSourceBitmap() = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Color gradient
        val color1 : Int = getInt("color1", args, Color.BLACK)
        val color2 : Int = getInt("color2", args, Color.WHITE)
        // The key spelling posterize_cout must match the one create writes, or the 256 fallback is
        // used instead.
        val posterize_cout = getFloat("posterize_cout", args, 256.0f)

        // Send in color gradient (24 = vec4 uniform, 21 = float uniform)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_PosterizeCount", 21, posterize_cout)
    }

    override fun copy(): Filter {
        // The copy receives its state only through copyChildren, since this class declares no
        // instance fields.
        val c = LinearGradientGL()
        this.copyChildren(c)
        return c
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    /**
     * Unique name of this filter
     */
    override fun getName() = "linear_gradient_gl"

    /**
     * File name of the GLSL program.
     */
    override fun getProgramFileName() = "generator_linear_gradient"

    override fun isIntensityBlendable() = true
}
