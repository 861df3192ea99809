/*
 * A filter runs the source through the glitch_rgb_pathing GL program with texture mirroring turned
 * off. create places the model at the origin with no rotation and the given scale, stores
 * intensity, phase and count, then calls initLocusFields. At render time completeProgram squares
 * and scales the intensity before sending it, and passes phase and count through unchanged.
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

class RGBPathing() : ImageGeomTransformGL() {
    override fun mirrorTexture(): Boolean = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        val intensity = Filter.getFloat("intensity", args, 0f)
        // The intensity is squared and then multiplied by 0.01, so 10 maps to 1 and 20 maps to 4.
        // A negative intensity gives the same value as its positive counterpart.
        program.add("u_Intensity", 21, intensity * intensity * 0.01f)

        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
        // The fallback of 4 matches the count that create stores.
        program.add("u_Count", 10, Filter.getInt("count", args, 4))
    }

    override fun copy(): Filter {
        val ret = RGBPathing()
        super.copyChildren(ret)
        return ret
    }

    override fun getName(): String {
        return "glitch_rgb_pathing"
    }

    override fun getProgramFileName(): String {
        return "glitch_rgb_pathing"
    }

    /**
     * The args are ignored, so all instances share the single uid made when the companion was
     * initialised.
     */
    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, scale: Float): Filter {
            val prop = RGBPathing()
            prop.setArg("source", source)
            prop.setArg("intensity", intensity)
            // Phase 0 and count 4 are the same values completeProgram uses when these arguments
            // are absent.
            prop.setArg("phase", 0f)
            prop.setArg("count", 4)
            prop.setArg("model_x", 0f)
            prop.setArg("model_y", 0f)
            prop.setArg("model_angle", 0f)
            prop.setArg("model_scale", scale)

            prop.initLocusFields()

            return prop
        }

        val TAG = RGBPathing::class.java.toString()
    }
}
