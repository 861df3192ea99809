/*
 * Sets up the glitch_radial_streak GL shader filter. create stores its args on a new instance, and
 * completeProgram later reads them back, with fallbacks, into the u_Phase, u_Thickness,
 * u_Intensity and u_Count uniforms. The uid is generated once when the companion loads and is
 * returned for any args, so all instances share one program id.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class RadialStreak : ImageGeomTransformGL() {

    override fun getName() = "glitch_radial_streak"

    override fun getProgramFileName() = "glitch_radial_streak"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // As in the other radial filter, π is added, so an angle of 0.5 passed to create reaches
        // the shader as about 3.64.
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f) + Math.PI)
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 50f))
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 50f))
        program.add("u_Count", 21, Filter.getFloat("count", args, 1f))
    }

    override fun copy(): Filter {
        val result = RadialStreak()
        copyChildren(result)
        return result
    }

    override fun doInverseModelTransform() = true

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun supplyInverseModelTransform() = true

    override fun isIntensityBlendable() = true

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = RadialStreak::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, count: Float, angle: Float): Filter {
            val result = RadialStreak()
            result.setArg("source", source)
            result.setArg("phase", angle)
            result.setArg("intensity", intensity)
            result.setArg("count", count)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", 1f)
            result.setArg("model_angle", 0f)
            return result
        }
    }
}
