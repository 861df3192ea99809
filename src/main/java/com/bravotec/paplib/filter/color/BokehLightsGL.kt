/*
 * Renders bokeh-style light spots over a source image with a geometric GL program. completeProgram
 * maps intensity, radius, radius variability, regularity, count, colour and colour variability to
 * uniforms, and each has a default. create fixes radius variability at 50 and colour variability
 * at 0, and places the model at the origin with the given scale and angle 0. Every instance shares
 * one program uid, and doInverseModelTransform returns true.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class BokehLightsGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 100f))
        program.add("u_Radius", 21, getFloat("radius", args, 100f))
        program.add("u_RadiusVariability", 21, getFloat("radius_variability", args, 100f))
        // Regularity is inverted into variability: regularity 70 gives 30, and the default 100
        // gives 0.
        program.add("u_Variability", 21, 100 - getFloat("regularity", args, 100f))

        // The count is passed as a float and defaults to 6.
        program.add("u_Count", 21, getFloat("count", args, 6f))
        // Defaults to white when "color1" is unset.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)))
        // Scaled by 1.8, so a colour variability of 50 reaches the shader as 90, and the default 0
        // stays 0.
        program.add("u_ColorVariability", 21, getFloat("color_variability", args, 0f) * 1.8f)
    }

    override fun copy(): Filter {
        val result = BokehLightsGL()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName() = "bokeh_lights_gl"
    override fun getProgramFileName() = "light_bokeh"
    override fun isIntensityBlendable() = true

    companion object {

        /**
         * Colour variability starts at 0, so the spots start out in the single colour given.
         */
        @JvmStatic
        fun create(source: Filter, radius: Float, count: Float, color: Int,
                   intensity: Float, regularity: Float, scale: Float): Filter {
            val result = BokehLightsGL()
            result.setArg("source", source)

            result.setArg("intensity", intensity)
            result.setArg("count", count)
            result.setArg("radius", radius)
            result.setArg("radius_variability", 50f)
            result.setArg("regularity", regularity)
            result.setArg("color1", color)
            result.setArg("color_variability", 0f)

            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", scale)
            result.setArg("model_angle", 0f)

            return result
        }

        /**
         * Returned by getProgramUid for every instance.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = BokehLightsGL::class.java.toString()
    }
}
