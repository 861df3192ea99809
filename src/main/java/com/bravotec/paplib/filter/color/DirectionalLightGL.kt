/*
 * Lights an image through a GPU shader built on the geometric transform base. create fills in the
 * lighting args together with model position, scale and angle. completeProgram turns the lighting
 * args into shader uniforms, inverting regularity and scaling color variability on the way. The
 * program uid is shared by all instances and does not depend on args.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

/**
 * Light image in a directional manner and with variability in direction and variability in hue.
 */
class DirectionalLightGL : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getProgramFileName(): String {
        return "light_directional"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 100f))

        // Regularity is passed to the shader inverted, as variability
        program.add("u_Variability", 21, 100 - getFloat("regularity", args, 100f))

        program.add("u_LightAngle", 21, getFloat("light_source_angle", args, 0f))
        program.add("u_Blur", 21, getFloat("blur", args, 0f))

        val variability = getFloat("color_variability", args, 0f)
        // Color variability is scaled by 1.8 to give the shader's hue radius, so 50 becomes 90 and
        // the default of 0 stays 0.
        val radius = variability * 1.8f
        program.add("u_HueOutRadius", 21, radius)

        val color1 = getInt("color1", args, -1)
        program.add("u_Color1", 24, color1.colorToFloat4())
    }

    override fun copy(): Filter {
        val filter = DirectionalLightGL()
        copyChildren(filter)
        return filter
    }

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName(): String {
        return "directional_light_gl"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = DirectionalLightGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, lightSourceAngle: Float, color: Int, intensity: Float, scale: Float): Filter {
            val result = DirectionalLightGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)

            result.setArg("regularity", 100f)
            result.setArg("color1", color)
            result.setArg("color_variability", 0f)
            result.setArg("light_source_angle", lightSourceAngle)
            result.setArg("blur", 20f)

            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", scale)
            result.setArg("model_angle", 0f)

            return result
        }
    }
}
