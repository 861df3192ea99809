/*
 * Configures a single-color gradient generator filter drawn by the GLSL program
 * generator_gradients without a source bitmap. Either create overload stores the color,
 * variability, posterize count, seed and transform values as named arguments. completeProgram
 * later reads the color, posterize_cout, color_variability and random_seed keys from the argument
 * map and sends them as one vec4 and three float uniforms. Every instance returns the same program
 * uid, whatever its arguments.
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

class GradientsGL : ImageGeomTransformGL() {

    companion object {
        /**
         * Generated once per class load and shared by every GradientsGL instance through
         * getProgramUid.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GradientsGL::class.java.toString()

        /**
         * Create custom filter
         */
        @JvmStatic
        fun create(color1: Int, angle: Float): Filter {
            return GradientsGL().apply {
                setArg("color1", color1)
                setArg("color_variability", 100.0f)
                setArg("model_x", 0.0f)
                setArg("model_y", 0.0f)
                setArg("model_scale", 1.0f)
                setArg("model_angle", angle)
                // The model_* and aspect_ratio keys are not read by completeProgram in this class.
                setArg("aspect_ratio", 1.0f)
                setArg("posterize_cout", 256.0f)
                setArg("random_seed", 0.0f)
            }
        }

        @JvmStatic
        fun create(color1: Int, angle: Float, scale: Float): Filter {
            return GradientsGL().apply {
                setArg("color1", color1)
                setArg("color_variability", 100.0f)
                setArg("model_x", 0.0f)
                setArg("model_y", 0.0f)
                setArg("model_scale", scale)
                setArg("model_angle", angle)
                setArg("aspect_ratio", 1.0f)
                setArg("posterize_cout", 256.0f)
                setArg("random_seed", 0.0f)
            }
        }
    }

    override fun requiresSourceBitmap() = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // color1 falls back to gray. color_variability falls back to 0 even though both create
        // overloads set 100, so that fallback matters only for instances whose args lack the key.
        val color1: Int = getInt("color1", args, Color.GRAY)
        val posterize_cout = getFloat("posterize_cout", args, 256.0f)

        // Send in color gradient (24 = vec4 uniform, 21 = float uniform)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_PosterizeCount", 21, posterize_cout)
        program.add("u_ColorVariability", 21, getFloat("color_variability", args, 0.0f))
        // random_seed is set to 0 by create and also falls back to 0, so u_Seed is 0 unless the
        // key is changed.
        program.add("u_Seed", 21, getFloat("random_seed", args, 0.0f))
    }

    override fun copy(): Filter {
        // State reaches the copy only through copyChildren, since this class holds no instance
        // fields.
        val c = GradientsGL()
        this.copyChildren(c)
        return c
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    /**
     * Unique name of this filter
     */
    override fun getName() = "gradients_gl"

    /**
     * File name of the GLSL program.
     */
    override fun getProgramFileName() = "generator_gradients"

    override fun isIntensityBlendable() = true
}
