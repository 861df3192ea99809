/*
 * Configures a marble distortion that the GL geometry-transform base class renders with the
 * distort_marble shader. The companion create fills the argument map with a source, an intensity,
 * model and view transform values and a count. completeProgram later reads intensity and count
 * back from the evaluated arguments and hands them to the program as uniforms.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import kotlin.jvm.JvmStatic

class MarbleGL : ImageGeomTransformGL() {

    /**
     * Ignores args and returns the single uid held by the companion, so every MarbleGL instance
     * reports the same program identity.
     */
    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        return uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: java.util.HashMap<String, Value>, outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {

        val intensity = getFloat("intensity", args, defaultIntensity)
        val count = getInt("count", args, 3)
        // Intensity is squared and scaled by 0.01, so 50 becomes 25 and 100 stays 100; low
        // settings therefore fall off quadratically rather than linearly.
        program.add("u_Intensity", 21, intensity * intensity * 0.01f)
        program.add("u_Count", 10, count)
    }

    override fun getName(): String {
        return "marble_gl"
    }

    override fun copy(): Filter {
        val copy = MarbleGL()
        copyChildren(copy)
        return copy
     }

    override fun getProgramFileName(): String {
        return "distort_marble"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = MarbleGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?
                   , intensity: Float
                   , scale: Float
                   , count: Int): Filter {
            val marbleGL = MarbleGL()
            marbleGL.setArg("source", source)
            marbleGL.setArg("intensity", intensity)
            // Offsets and angles start at zero and the view scale at 1, so model_scale is the only
            // transform value that departs from neutral.
            val zero = 0.0f
            marbleGL.setArg("model_x", zero)
            marbleGL.setArg("model_y", zero)
            marbleGL.setArg("model_scale", scale)
            marbleGL.setArg("model_angle", zero)
            marbleGL.setArg("view_x", zero)
            marbleGL.setArg("view_y", zero)
            marbleGL.setArg("view_scale", 1.0f)
            marbleGL.setArg("view_angle", zero)
            marbleGL.setArg("count", count)
            return marbleGL
        }
    }
}
