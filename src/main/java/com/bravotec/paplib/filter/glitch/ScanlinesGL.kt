/*
 * Drives the glitch_scanlines shader through the ImageGeomTransformGL base. completeProgram copies
 * five numeric args straight into float uniforms, and create supplies their starting values. It
 * requests doInverseModelTransform but, unlike the radial filters, does not override
 * supplyInverseModelTransform.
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

class ScanlinesGL : ImageGeomTransformGL() {
    override fun getName() = "glitch_scanlines"

    override fun getProgramFileName() = "glitch_scanlines"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Dampening", 21, Filter.getFloat("dampening", args, 0f))
        program.add("u_Distortion", 21, Filter.getFloat("distortion", args, 0f))
        program.add("u_Brightness", 21, Filter.getFloat("brightness", args, 0f))
        program.add("u_Count", 21, Filter.getFloat("count", args, 0f))
    }

    override fun copy(): Filter {
        val result = ScanlinesGL()
        copyChildren(result)
        return result
    }

    override fun doInverseModelTransform() = true

    /**
     * Returns the companion uid whatever the args, so all scanline instances map to one program.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = ScanlinesGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val result = ScanlinesGL()
            result.setArg("source", source)
            result.setArg("count", 400f)
            result.setArg("intensity", intensity)
            result.setArg("dampening", 50f)
            result.setArg("distortion", 0f)
            result.setArg("brightness", 0f)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", 1f)
            result.setArg("model_angle", 0f)
            return result
        }
    }
}
