/*
 * Configures a GL image filter on ImageGeomTransformGL that runs the glitch_broken_geom5 program
 * with a mode uniform and a count uniform. create centres the model at 0.5, 0.5 with the given
 * scale and sets the view to offset 0, scale 1 and angle 0. It fixes count at 1 and stores the
 * caller's mode, then calls initLocusFields once every arg is in place. mirrorTexture is
 * overridden to false.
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

class GeomBreak5 : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "glitch_broken_geom5"

    override fun getProgramFileName(): String = "glitch_broken_geom5"

    // uniform type codes: 21 = float, 10 = int
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // mode is read and uploaded as a float, not as an int as in DistortDichotomic, and
        // defaults to 10.0 when absent. create stores the caller's value unchanged.
        program.add("u_Mode", 21, getFloat("mode", args, 10.0f))
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    override fun copy(): Filter {
        val r = GeomBreak5()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = GeomBreak5::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, scale: Float, mode: Float): Filter {
            val r = GeomBreak5()
            r.setArg("source", source)
            r.setArg("model_x", 0.5f)
            r.setArg("model_y", 0.5f)
            r.setArg("model_scale", scale)
            r.setArg("model_angle", 0.0f)
            r.setArg("view_x", 0.0f)
            r.setArg("view_y", 0.0f)
            r.setArg("view_scale", 1.0f)
            r.setArg("view_angle", 0.0f)
            r.setArg("count", 1)
            r.setArg("mode", mode)
            r.initLocusFields()
            return r
        }
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun mirrorTexture(): Boolean = false

}
