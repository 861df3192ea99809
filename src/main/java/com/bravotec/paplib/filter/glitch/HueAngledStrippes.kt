/*
 * Sets up the "glitch_hue_angled_strippes" shader program. The factory stores source, intensity
 * and phase, centres the model transform at (0.5, 0.5) with the caller's scale, and then calls
 * initLocusFields. completeProgram uploads intensity and phase, each defaulting to 0. The
 * overrides mark the filter as intensity-blendable and request the inverse model transform through
 * doInverseModelTransform, not supplyInverseModelTransform.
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

class HueAngledStrippes
    : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // Both uniforms fall back to 0, so an argument map with no intensity uploads 0.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, getFloat("phase", args, 0f))
    }

    override fun copy(): Filter {
        val f = HueAngledStrippes()
        copyChildren(f)
        return f
    }

    // The uid is shared by all instances and does not depend on args.
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    // Overrides doInverseModelTransform, a different hook from the supplyInverseModelTransform
    // overridden by the grid displace filters.
    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName(): String {
        return "glitch_hue_angled_strippes"
    }

    override fun getProgramFileName(): String {
        return "glitch_hue_angled_strippes"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = HueAngledStrippes::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, scale: Float): Filter {
            val result = HueAngledStrippes()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("phase", 0f)
            result.setArg("model_x", 0.5f)
            result.setArg("model_y", 0.5f)
            result.setArg("model_scale", scale)
            result.setArg("model_angle", 0f)
            result.initLocusFields()

            return result
        }
    }
}
