/*
 * Configures a single-input darkening program with two values, u_Intensity and u_Range. The
 * factory stores its range parameter under the argument name hardness, which completeProgram sends
 * as u_Range. The factory never sets intensity, so filters built through create pass the fallback
 * of 100.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

/**
 * Darkens the input according to its brightness.
 */
class PerBrightnessDarkenGL : ImageGeomTransformGL() {
    companion object {
        val TAG = PerBrightnessDarkenGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()
        @JvmStatic
        fun create(source: Filter?, range: Float): Filter {
            val filter = PerBrightnessDarkenGL()
            filter.setArg("source", source)
            filter.setArg("hardness", range)
            return filter
        }
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing hardness falls back to 0, so u_Range is 0 unless a range was given.
        program.add("u_Intensity", 21, getFloat("intensity", args, 100f))
        program.add("u_Range", 21, getFloat("hardness", args, 0f))
    }

    /**
     * The copy gets its arguments only through copyChildren.
     */
    override fun copy(): Filter {
        val filter = PerBrightnessDarkenGL()
        copyChildren(filter)
        return filter
    }

    /**
     * The companion's uid is shared by all instances, whatever the args.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "per_brightness_darken_gl"

    override fun isIntensityBlendable() = true

    override fun getProgramFileName() = "color_darken_per_brightness"
}
