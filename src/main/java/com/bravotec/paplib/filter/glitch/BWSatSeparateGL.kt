/*
 * Builds a GPU filter that passes two scalars, intensity and balance, to the
 * glitch_bw_sat_separate shader program. The geometry handling comes from ImageGeomTransformGL.
 * The factory stores the source and a neutral model placement as args. At evaluation,
 * completeProgram reads the stored args back and adds them as uniforms.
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

class BWSatSeparateGL : ImageGeomTransformGL() {
    override fun getName(): String {
        return "glitch_bw_sat_separate"
    }

    override fun getProgramFileName(): String {
        return "glitch_bw_sat_separate"
    }

    /**
     * Returns the one uid created for the class, so every instance reports the same program id
     * whatever its args hold.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    /**
     * The class has no fields of its own, so a fresh instance passed through copyChildren is the
     * whole copy.
     */
    override fun copy(): Filter {
        val filter = BWSatSeparateGL()
        copyChildren(filter)
        return filter
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // When the intensity or balance arg is missing, 0 is sent in its place.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Balance", 21, getFloat("balance", args, 0f))
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG = BWSatSeparateGL::class.java.toString()

        /**
         * @param source    Source image filter
         * @param intensity Intensity.
         */
        @JvmStatic
        fun create(source: Filter?, intensity: Float, balance: Float): Filter {
            val bwc = BWSatSeparateGL()
            bwc.setArg("source", source)
            bwc.setArg("intensity", intensity)
            bwc.setArg("balance", balance)
            // Zero model offsets and a model scale of 1 leave the source unshifted and unscaled.
            bwc.setArg("model_x", 0f)
            bwc.setArg("model_y", 0f)
            bwc.setArg("model_scale", 1f)
            return bwc
        }
    }
}
