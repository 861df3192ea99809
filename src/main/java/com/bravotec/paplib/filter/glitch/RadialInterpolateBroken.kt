/*
 * Configures a GL geometry-transform filter that runs the glitch_radial_interpolate_broken shader
 * program. completeProgram turns the phase, thickness and count args into shader uniforms each
 * time the program is built. The companion create builds a ready instance with fixed model
 * placement. Every instance reports the same program uid, so args never select a different
 * program.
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

class RadialInterpolateBroken : ImageGeomTransformGL() {
    override fun getName() = "glitch_radial_interpolate_broken"

    override fun getProgramFileName() = "glitch_radial_interpolate_broken"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Phase is shifted by π before upload, so a phase of 0 gives u_Phase = π, and the π that
        // create stores gives 2π.
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f) + Math.PI)
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 50f))
        program.add("u_Count", 21, Filter.getFloat("count", args, 1f))
    }

    override fun copy(): Filter {
        val result = RadialInterpolateBroken()
        copyChildren(result)
        return result
    }

    override fun doInverseModelTransform() = true

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun supplyInverseModelTransform() = true

    override fun isIntensityBlendable() = true

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = RadialInterpolateBroken::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, count: Float, scale: Float): Filter {
            val result = RadialInterpolateBroken()
            result.setArg("source", source)
            result.setArg("thickness", 100f)
            result.setArg("count", count)
            result.setArg("phase", Math.PI)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", scale)
            result.setArg("model_angle", 0f)
            return result
        }
    }
}
