/*
 * Sets up a GL filter with a geometric model transform that passes three float uniforms to the
 * "color_dispersion2" shader. completeProgram reads intensity, hardness and dispersion from the
 * arguments and passes them through unscaled. create stores the source, a zero model offset, a
 * caller-chosen model scale and the three values. All instances report the same program id.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class ColorDispersion2GL : ImageGeomTransformGL() {

    override fun getName(): String {
        return "color_dispersion2_gl"
    }

    override fun getProgramFileName(): String {
        return "color_dispersion2"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Intensity defaults to 0 and is passed through unscaled.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))

        // The argument named "hardness" feeds the uniform u_Dampening, so callers must set
        // "hardness", not "dampening".
        val dampening = getFloat("hardness", args, 0f)
        program.add("u_Dampening", 21, dampening)

        // Dispersion defaults to 30 when absent, while intensity and hardness default to 0.
        val dispersion = getFloat("dispersion", args, 30f)
        program.add("u_Dispersion", 21, dispersion)

    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val copy = ColorDispersion2GL()
        copyChildren(copy)
        return copy
    }

    /**
     * Returns true, the same answer ColorAdjustGL2 gives.
     */
    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {

        /**
         * Values go to setArg as raw floats, not Constant wrappers; scale becomes model_scale, and
         * the offset stays at 0.
         */
        @JvmStatic fun create(source: Filter?, intensity: Float, dispersion: Float,
                              hardness: Float, scale: Float): Filter {
            val gl = ColorDispersion2GL()
            gl.setArg("source", source)
            gl.setArg("model_x", 0f)
            gl.setArg("model_y", 0f)
            gl.setArg("model_scale", scale)
            gl.setArg("intensity", intensity)
            gl.setArg("dispersion", dispersion)
            gl.setArg("hardness", hardness)
            return gl
        }

        /**
         * A single id is created when the companion object is first initialised, and getProgramUid
         * returns it for every argument set.
         */
        internal var uid = GLUtilities.generateUid()

        val TAG = ColorDispersion2GL::class.java.toString()
    }
}
