/*
 * Passes the caustics settings to the shader as uniforms and builds a ready-made instance.
 * completeProgram reads each arg with its own fallback and adds it under a fixed uniform name.
 * create sets every arg that completeProgram reads, so the fallbacks only apply to filters whose
 * args were set some other way. getProgramUid ignores args, so every instance reports the same
 * program id and only the uniform values differ.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color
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
 * Caustics: the bright network that light makes through rippled water, in color1, added to the
 * picture in the model frame ("light_caustics" program).
 */
class CausticsGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // A missing intensity falls back to the base class's defaultIntensity rather than to a
        // fixed number.
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0.0f))
        program.add("u_Dispersion", 21, getFloat("dispersion", args, 0.0f))
        // The fallback of 50 equals the value create stores, so a missing regularity renders like
        // a fresh filter.
        program.add("u_Regularity", 21, getFloat("regularity", args, 50.0f))
        program.add("u_Vignetting", 21, getFloat("vignetting", args, 0.0f))
        // color1 is stored as an ARGB int and expanded by colorToFloat4; a missing color1 gives
        // white, as in create.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)))
    }

    override fun copy(): Filter {
        val f = CausticsGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // The uid is the same for any args: all CausticsGL instances share it.
        return uid
    }

    override fun getName(): String {
        return "caustics_gl"
    }

    override fun getProgramFileName(): String {
        return "light_caustics"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = CausticsGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, scale: Float): Filter {
            val f = CausticsGL()
            f.setArg("source", source)
            f.setArg("intensity", intensity)
            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_scale", scale)
            f.setArg("model_angle", 0.0f)
            f.setArg("random_seed", 0.0f)
            f.setArg("regularity", 50.0f)
            f.setArg("dispersion", 0.0f)
            f.setArg("vignetting", 0.0f)
            f.setArg("color1", Color.WHITE)
            return f
        }
    }
}
