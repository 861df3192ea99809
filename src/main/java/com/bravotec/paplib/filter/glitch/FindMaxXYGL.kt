/*
 * Configures a GL image filter on ImageGeomTransformGL that runs the glitch_find_max_xy program
 * with intensity and phase uniforms, each defaulting to 0 when absent from args.
 * doInverseModelTransform is overridden to true, unlike in DistortDichotomic. create sets the
 * source, the given intensity and a zero phase before calling initLocusFields.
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

class FindMaxXYGL : ImageGeomTransformGL() {
    /**
     * One uid per class, ignoring args, so every instance reuses one program.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun doInverseModelTransform(): Boolean = true

    override fun getName(): String = "glitch_find_max_xy"

    override fun getProgramFileName(): String = "glitch_find_max_xy"

    // uniform type code 21 = float
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
        program.add("u_Phase", 21, getFloat("phase", args, 0.0f))
    }

    override fun copy(): Filter {
        // Fresh instance filled by copyChildren, keeping this class's program and overrides.
        val r = FindMaxXYGL()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = FindMaxXYGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float): Filter {
            val r = FindMaxXYGL()
            r.setArg("source", source)
            r.setArg("intensity", intensity)
            r.setArg("phase", 0.0f)
            r.initLocusFields()
            return r
        }
    }

    override fun isIntensityBlendable(): Boolean = true

}
