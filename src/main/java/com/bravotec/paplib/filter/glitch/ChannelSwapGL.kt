/*
 * Configures the glitch_channel_swap per-pixel GL program, passing only a mode and an intensity as
 * uniforms; create builds an instance with the given mode and an intensity of 100.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class ChannelSwapGL : ImagePerPixelTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing mode arg is sent as 0, and a missing intensity is sent as defaultIntensity.
        program.add("u_Mode", 21, getFloat("mode", args, 0f))
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
    }

    override fun copy(): Filter {
        val copy = ChannelSwapGL()
        copyChildren(copy)
        return copy
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    /**
     * Here the filter name and the program file name returned below are different strings.
     */
    override fun getName(): String {
        return "channel_swap_gl"
    }

    override fun getProgramFileName(): String {
        return "glitch_channel_swap"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = ChannelSwapGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, mode: Float): Filter {
            val f = ChannelSwapGL()
            f.setArg("source", source)
            f.setArg("mode", mode)
            f.setArg("intensity", 100.0f)
            f.initLocusFields()
            return f
        }
    }
}
