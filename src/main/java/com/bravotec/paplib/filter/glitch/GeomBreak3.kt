/*
 * Configures a GL image filter on ImageGeomTransformGL that runs the glitch_broken_geom3 program,
 * whose only added uniform is u_Count. create places the model transform at 0.5, 0.5 with angle 0
 * and the given scale, sets count to 1, and sets no view args. A single class-wide uid ties every
 * instance to one program, and copy builds a fresh instance through copyChildren.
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

class GeomBreak3 : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "glitch_broken_geom3"

    override fun getProgramFileName(): String = "glitch_broken_geom3"

    // uniform type code 10 = int
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // count defaults to 1 when missing from args.
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    override fun copy(): Filter {
        val r = GeomBreak3()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = GeomBreak3::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, scale: Float): Filter {
            val r = GeomBreak3()
            r.setArg("source", source)
            r.setArg("model_x", 0.5f)
            r.setArg("model_y", 0.5f)
            r.setArg("model_scale", scale)
            r.setArg("model_angle", 0.0f)
            r.setArg("count", 1)
            return r
        }
    }

    override fun isIntensityBlendable(): Boolean = true

}
