/*
 * Fills a shader program with two float uniforms, intensity and phase, each defaulting to 0 when
 * missing. create takes intensity from the caller, pins phase at 0, and calls initLocusFields once
 * both arguments are in place.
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

class Dev1 : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean = true

    override fun doInverseModelTransform() = true

    override fun getProgramFileName(): String = "glitch_dev1"

    override fun getName(): String = "glitch_dev1"

    override fun copy(): Filter {
        val result = Dev1()
        copyChildren(result)
        return result
    }

    /**
     * Every instance and argument set shares this class-wide uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
    }

    companion object {
        val TAG: String = Dev1::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float): Filter {
            val filter = Dev1()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            // u_Phase stays 0 for instances built here unless phase is set again before
            // completeProgram runs.
            filter.setArg("phase", 0f)
            filter.initLocusFields()
            return filter
        }
    }
}
