/*
 * Sets up a brightness-dependent offset glitch whose only shader inputs are two float uniforms,
 * intensity and phase. create stores both as args, with phase starting at 0, then calls
 * initLocusFields, and completeProgram reads them back into the uniforms. Unlike the other create
 * helpers in this package, it sets no model position, angle or scale.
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

class BrightnessDependentOffsetGL : ImageGeomTransformGL() {
    override fun getProgramFileName(): String = "glitch_brightness_dependent_offset"

    override fun getName(): String = "glitch_brightness_dependent_offset"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun doInverseModelTransform(): Boolean = true

    override fun copy(): Filter {
        val copy = BrightnessDependentOffsetGL()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // 21 = float uniform
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        // Both uniforms fall back to 0 when absent, not to defaultIntensity, so an args map
        // without intensity gives u_Intensity 0.
        program.add("u_Phase", 21, getFloat("phase", args, 0f))
    }


    companion object {
        val TAG = BrightnessDependentOffsetGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val filter = BrightnessDependentOffsetGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            // Phase has no create parameter and always starts at 0.
            filter.setArg("phase", 0f)
            filter.initLocusFields()
            return filter
        }
    }
}
