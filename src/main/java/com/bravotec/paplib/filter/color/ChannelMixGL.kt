/*
 * Builds a GL filter that hands the shader program "color_channelmix" nine channel-to-channel
 * weights and a mode flag. create stores the source, a fixed model placement, the nine weights and
 * the mode as arguments. When the program is set up, completeProgram reads those arguments back,
 * scales each weight and passes it as a uniform. Instances keep no fields of their own, and all of
 * them report the same program id from the companion object.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class ChannelMixGL : ImagePerPixelTransformGL() {

    override fun getName(): String {
        return "channel_mix_gl"
    }

    override fun getProgramFileName(): String {
        return "color_channelmix"
    }

    /**
     * Returns the shared companion id whatever the arguments are, so every instance and every
     * weight setting reports one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Weights are percentages that default to 100 when absent, so an omitted pair still
        // contributes at full strength rather than dropping to zero.
        val r2r = getFloat("red_to_red", args, 100f)
        val g2r = getFloat("green_to_red", args, 100f)
        val b2r = getFloat("blue_to_red", args, 100f)

        val r2g = getFloat("red_to_green", args, 100f)
        val g2g = getFloat("green_to_green", args, 100f)
        val b2g = getFloat("blue_to_green", args, 100f)

        val r2b = getFloat("red_to_blue", args, 100f)
        val g2b = getFloat("green_to_blue", args, 100f)
        val b2b = getFloat("blue_to_blue", args, 100f)

        // When no mode argument is given, the NORMALIZED constant is used.
        val mode = getString("mode", args, NORMALIZED)

        // Only the exact string "UNBOUND" gives 0; NORMALIZED and any other or misspelled mode
        // string give 1.
        program.add("u_Mode", 10, if (mode != UNBOUND) 1 else 0)
        // Each percentage is multiplied by 0.02, so 100 becomes 2.0, 50 becomes 1.0 and 0 stays 0;
        // the same scaling applies to all nine weights.
        program.add("u_Red_to_red", 21, r2r * 0.02f)
        program.add("u_Green_to_red", 21, g2r * 0.02f)
        program.add("u_Blue_to_red", 21, b2r * 0.02f)

        program.add("u_Red_to_green", 21, r2g * 0.02f)
        program.add("u_Green_to_green", 21, g2g * 0.02f)
        program.add("u_Blue_to_green", 21, b2g * 0.02f)

        program.add("u_Red_to_blue", 21, r2b * 0.02f)
        program.add("u_Green_to_blue", 21, g2b * 0.02f)
        program.add("u_Blue_to_blue", 21, b2b * 0.02f)
    }

    /**
     * All state lives in the argument map, so the copy is a fresh instance passed through
     * copyChildren, with no fields to carry over by hand.
     */
    override fun copy(): Filter {
        val copy = ChannelMixGL()
        copyChildren(copy)
        return copy
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {

        /**
         * These are the mode values that completeProgram compares against; only UNBOUND changes
         * u_Mode.
         */
        @JvmStatic val UNBOUND = "UNBOUND"
        @JvmStatic val NORMALIZED = "NORMALIZED"

        /**
         * Model arguments are wrapped in Constant, while the weights and the mode string go to
         * setArg as raw values; the model scale is fixed at 1 and the offset at 0.
         */
        @JvmStatic fun create(source: Filter?,
                              red_to_red: Float, green_to_red: Float, blue_to_red: Float,
                              red_to_green: Float, green_to_green: Float, blue_to_green: Float,
                              red_to_blue: Float, green_to_blue: Float, blue_to_blue: Float,
                              mode: String): Filter {
            val gl = ChannelMixGL()
            gl.setArg("source", source)
            gl.setArg("model_scale", Constant(1.0f))
            gl.setArg("model_x", Constant(0.0f))
            gl.setArg("model_y", Constant(0.0f))
            gl.setArg("red_to_red", red_to_red)
            gl.setArg("green_to_red", green_to_red)
            gl.setArg("blue_to_red", blue_to_red)
            gl.setArg("red_to_green", red_to_green)
            gl.setArg("green_to_green", green_to_green)
            gl.setArg("blue_to_green", blue_to_green)
            gl.setArg("red_to_blue", red_to_blue)
            gl.setArg("green_to_blue", green_to_blue)
            gl.setArg("blue_to_blue", blue_to_blue)
            gl.setArg("mode", mode)
            return gl
        }

        /**
         * Both ids are generated once, when the companion object is first initialised, and are
         * then shared by every instance.
         */
        internal var uid = GLUtilities.generateUid()
        internal var uid2 = GLUtilities.generateUid()

        val TAG = ChannelMixGL::class.java.toString()
    }
}
