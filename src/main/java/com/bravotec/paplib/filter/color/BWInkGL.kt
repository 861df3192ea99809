/*
 * Runs a per-pixel GL program over a source image and supplies two tuning values, hardness and
 * balance. create stores the source and both values as arguments. completeProgram reads the two
 * values back as uniforms at render time. Every instance shares one program uid.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class BWInkGL : ImagePerPixelTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Hardness defaults to 100 and balance to 0 when the arguments are unset.
        program.add("u_Hardness", 21, getFloat("hardness", args, 100f))
        program.add("u_Balance", 21, getFloat("balance", args, 0f))
    }

    override fun copy(): Filter {
        val result = BWInkGL()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "ink_gl"
    override fun getProgramFileName() = "color_bw_ink"
    override fun isIntensityBlendable() = true

    companion object {
        @JvmStatic
        fun create(source: Filter, balance: Float, hardness: Float): Filter {
            val filter = BWInkGL()
            filter.setArg("source", source)
            filter.setArg("balance", balance)
            filter.setArg("hardness", hardness)
            return filter
        }

        /**
         * Returned by getProgramUid for every instance.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = RGBFilterDesaturationGL::class.java.toString()
    }
}
