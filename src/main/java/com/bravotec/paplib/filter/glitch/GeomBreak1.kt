/*
 * Configures a GL image filter on ImageGeomTransformGL that runs the glitch_broken_geom1 program,
 * passing count as an int uniform and intensity as a float uniform. create presets both the model
 * and the view transform, using the same scale for each, plus an intensity of 50 and a count of 1.
 * mirrorTexture is overridden to false.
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

class GeomBreak1 : ImageGeomTransformGL() {
    /**
     * Class-wide uid, independent of args, so all instances share one program.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "glitch_broken_geom1"

    override fun getProgramFileName(): String = "glitch_broken_geom1"

    // uniform type codes: 10 = int, 21 = float
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Count", 10, getInt("count", args, 1))
        // Falls back to 0 here, though create stores 50, so this default matters only when
        // intensity is missing from args.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
    }

    override fun copy(): Filter {
        val r = GeomBreak1()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = GeomBreak1::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, scale: Float): Filter {
            val r = GeomBreak1()
            r.setArg("source", source)
            r.setArg("count", 1)
            r.setArg("intensity", 50.0f)
            r.setArg("balance", 0f)
            r.setArg("model_x", 0.0f)
            r.setArg("model_y", 0.0f)
            r.setArg("model_scale", scale)
            r.setArg("model_angle", 0.0f)
            r.setArg("view_x", 0.0f)
            r.setArg("view_y", 0.0f)
            r.setArg("view_scale", scale)
            r.setArg("view_angle", 0.0f)
            return r
        }
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun mirrorTexture(): Boolean = false

}
