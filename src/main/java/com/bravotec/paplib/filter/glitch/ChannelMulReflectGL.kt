/*
 * Configures the glitch_channel_mulreflect per-pixel GL program by copying a mode, six channel and
 * colour factors, and an intensity from the arg map into u_ uniforms. The companion create builds
 * a ready instance, and all instances share one program id.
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

class ChannelMulReflectGL : ImagePerPixelTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // These defaults apply only to missing args: a missing mode becomes 10 and each missing
        // factor below becomes 100, while create sets every factor to 10.
        program.add("u_Mode", 21, getFloat("mode", args, 10f))

        program.add("u_Red", 21, getFloat("red", args, 100f))
        program.add("u_Blue", 21, getFloat("blue", args, 100f))
        program.add("u_Green", 21, getFloat("green", args, 100f))
        program.add("u_Brightness", 21, getFloat("brightness", args, 100f))
        program.add("u_Saturation", 21, getFloat("saturation", args, 100f))
        program.add("u_Hue", 21, getFloat("hue", args, 100f))

        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
    }

    override fun copy(): Filter {
        val copy = ChannelMulReflectGL()
        copyChildren(copy)
        return copy
    }

    /**
     * Returns the shared companion uid regardless of args.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "glitch_channel_mulreflect"
    }

    override fun getProgramFileName(): String {
        return "glitch_channel_mulreflect"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = ChannelMulReflectGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, mode: Float): Filter {
            val f = ChannelMulReflectGL()
            f.setArg("source", source)
            f.setArg("mode", mode)
            f.setArg("intensity", 100.0f)
            f.setArg("red", 10.0f)
            f.setArg("green", 10.0f)
            f.setArg("blue", 10.0f)
            f.setArg("brightness", 10.0f)
            f.setArg("saturation", 10.0f)
            f.setArg("hue", 10.0f)
            f.initLocusFields()
            return f
        }
    }
}
