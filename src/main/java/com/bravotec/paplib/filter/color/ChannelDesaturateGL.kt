/*
 * Runs a per-pixel GL program that mixes the red, green and blue channels with given weights,
 * blended by an intensity. create stores the source, the model placement as Constant values, the
 * three weights and a mode string. completeProgram scales the weights and reduces the mode to an
 * int flag. Every instance reports the same uid through getProgramUid.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class ChannelDesaturateGL : ImagePerPixelTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))

        // Each channel weight is multiplied by 0.02, so 50 becomes 1.0, 100 becomes 2.0, and an
        // unset weight stays 0.
        program.add("u_Red", 21, getFloat("red", args, 0f) * 0.020f)
        program.add("u_Green", 21, getFloat("green", args, 0f) * 0.020f)
        program.add("u_Blue", 21, getFloat("blue", args, 0f) * 0.020f)
        // 1 for any mode other than UNBOUND
        program.add("u_Mode", 10, if (getString("mode", args, UNBOUND) != UNBOUND) 1 else 0)
    }

    override fun copy(): Filter {
        val result = ChannelDesaturateGL()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "channel_desaturate_gl"
    override fun getProgramFileName() = "color_bw_channelmix"
    override fun isIntensityBlendable() = true

    companion object {

        @JvmStatic
        fun create(source: Filter, intensity: Float, red: Float, green: Float, blue: Float, mode: String): Filter {
            val result = ChannelDesaturateGL()
            result.setArg("source", source)

            // The model placement is wrapped in Constant rather than passed as a raw float.
            result.setArg("model_scale", Constant(1.0f))
            result.setArg("model_x", Constant(0f))
            result.setArg("model_y", Constant(0f))

            result.setArg("intensity", intensity)

            result.setArg("red", red)
            result.setArg("green", green)
            result.setArg("blue", blue)
            result.setArg("mode", mode)

            return result
        }

        /**
         * Only UNBOUND is compared in completeProgram, so NORMALIZED or any other string,
         * including an unknown one, sets u_Mode to 1.
         */
        @JvmStatic
        val UNBOUND = "UNBOUND"
        @JvmStatic
        val NORMALIZED = "NORMALIZED"

        /**
         * Returned by getProgramUid for every instance.
         */
        internal var uid = GLUtilities.generateUid()
        internal var uid2 = GLUtilities.generateUid()
        val TAG = ChannelDesaturateGL::class.java.toString()

    }
}
