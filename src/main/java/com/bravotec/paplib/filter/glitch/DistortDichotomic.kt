/*
 * Configures a GL image filter, built on ImageGeomTransformGL, that runs the
 * glitch_distort_dichotomic2 program. One uid per class ties every instance to that program. The
 * create factory stores the source filter, a model transform and the effect settings as named
 * args. At evaluation, completeProgram reads those args back, uses a default for any that are
 * missing, and uploads them as uniforms.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class DistortDichotomic : ImageGeomTransformGL() {
    /**
     * Returns the class-wide uid without looking at args, so all instances map to one compiled
     * program.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "glitch_distort_dichotomic2"

    override fun getProgramFileName(): String = "glitch_distort_dichotomic2"

    // uniform type codes: 21 = float, 10 = int, 24 = float vec4
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // count is read as an int but uploaded as a float uniform, so 3 arrives as 3.0.
        program.add("u_Count", 21, getInt("count", args, 1).toFloat())
        program.add("u_Mode", 10, getInt("mode", args, 0))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        program.add("u_Regularity", 21, getFloat("regularity", args, 100.0f))
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.BLACK)))
        val thickness2 = getFloat("thickness", args, 0f)
        // thickness is squared and scaled by 0.01 before upload, giving a quadratic response: 10
        // gives 1.0 and 20 gives 4.0. A negative thickness gives the same result as its positive
        // value.
        program.add("u_Thickness", 21, thickness2 * thickness2 * 0.01f)
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
    }

    override fun copy(): Filter {
        // Builds a fresh instance of this class filled by copyChildren, so the copy keeps this
        // class's program name, uid and uniform setup.
        val r = DistortDichotomic()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = DistortDichotomic::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float, thickness: Float, regularity: Float): Filter {
            val r = DistortDichotomic()
            r.setArg("source", source)
            r.setArg("model_x", 0f)
            r.setArg("model_y", 0f)
            r.setArg("model_angle", 0f)
            r.setArg("model_scale", scale)
            r.setArg("count", 1)
            r.setArg("mode", 0)
            r.setArg("random_seed", 0f)
            r.setArg("regularity", regularity)
            r.setArg("thickness", thickness)
            r.setArg("intensity", intensity)
            r.setArg("color1", Color.BLACK)
            // Runs after every setArg call, so it sees the full argument set.
            r.initLocusFields()
            return r
        }
    }

    override fun isIntensityBlendable(): Boolean = true

}
