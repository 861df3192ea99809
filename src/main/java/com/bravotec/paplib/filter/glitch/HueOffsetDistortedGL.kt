/*
 * Sets up the "glitch_hue_offset_distorted" shader program. The factory stores source, intensity,
 * balance −100, a model offset taken from tx and ty with scale 1, and seed 0, then calls
 * initLocusFields. completeProgram uploads intensity, balance and random seed, all falling back to
 * 0. The filter is intensity-blendable, requests the inverse model transform and shares one uid
 * across instances.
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

class HueOffsetDistortedGL
    : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        // The fallback here is 0, while the factory stores −100. The uploaded balance therefore
        // depends on whether the argument was set.
        program.add("u_Balance", 21, getFloat("balance", args, 0f))
        // A missing seed uploads 0, the same value the factory stores.
        program.add("u_RandomSeed", 21, getFloat("random_seed", args, 0f))
    }

    override fun copy(): Filter {
        val f = HueOffsetDistortedGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    // Returns true so the base class applies the inverse model transform.
    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName(): String {
        return "glitch_hue_offset_distorted"
    }

    override fun getProgramFileName(): String {
        return "glitch_hue_offset_distorted"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = HueOffsetDistortedGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float,
                   tx: Float, ty: Float): Filter {
            val result = HueOffsetDistortedGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            // Starts balance at −100, not the 0 that completeProgram uses when the argument is
            // missing.
            result.setArg("balance", -100f)
            result.setArg("model_x", tx)
            result.setArg("model_y", ty)
            result.setArg("model_scale", 1f)
            result.setArg("random_seed", 0f)
            result.initLocusFields()

            return result
        }
    }
}
