/*
 * Configures a GL image filter on ImageGeomTransformGL that runs the glitch_broken_geom4 program
 * with one int uniform, u_Count. Unlike the other factories in this package, create takes the
 * model offset and the count from the caller. It sets the view to offset 0, scale 1 and angle 0.
 * mirrorTexture is overridden to false, and all instances share one class-wide uid.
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

class GeomBreak4 : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "glitch_broken_geom4"

    override fun getProgramFileName(): String = "glitch_broken_geom4"

    // uniform type code 10 = int
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The default of 1 applies only when count is missing. create always stores the caller's
        // count unchanged, even 0 or a negative value.
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    override fun copy(): Filter {
        val r = GeomBreak4()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = GeomBreak4::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, count: Int): Filter {
            val r = GeomBreak4()
            r.setArg("source", source)
            r.setArg("model_x", tx)
            r.setArg("model_y", ty)
            r.setArg("model_scale", scale)
            r.setArg("model_angle", 0.0f)
            r.setArg("view_x", 0.0f)
            r.setArg("view_y", 0.0f)
            r.setArg("view_scale", 1.0f)
            r.setArg("view_angle", 0.0f)
            r.setArg("count", count)
            return r
        }
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun mirrorTexture(): Boolean = false

}
