/*
 * Configures a GL image filter on ImageGeomTransformGL that runs the glitch_broken_geom2 program,
 * with doInverseModelTransform overridden to true. completeProgram adds nothing to the program.
 * create stores the source, an intensity of 50, and a model transform at 0, 0 with angle 0 and the
 * given scale.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class GeomBreak2 : ImageGeomTransformGL() {
    /**
     * Class-wide uid, independent of args, shared by all instances.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "glitch_broken_geom2"

    override fun doInverseModelTransform(): Boolean = true

    override fun getProgramFileName(): String = "glitch_broken_geom2"

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
    }

    override fun copy(): Filter {
        // Fresh instance filled by copyChildren, keeping this class's program and overrides.
        val r = GeomBreak2()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = GeomBreak2::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, scale: Float): Filter {
            val r = GeomBreak2()
            r.setArg("source", source)
            r.setArg("intensity", 50.0f)
            r.setArg("model_x", 0.0f)
            r.setArg("model_y", 0.0f)
            r.setArg("model_scale", scale)
            r.setArg("model_angle", 0.0f)
            return r
        }
    }

    override fun isIntensityBlendable(): Boolean = true

}
