/*
 * Supplies the glitch_ghosting_dark GL program with three float uniforms (intensity, count and
 * dampening), each read from a filter's argument map with 0 as the fallback. create fills that map
 * with the source, the model position and scale, and those three settings, leaving view and
 * texture args unset. Every instance reports the one uid generated when the companion loads,
 * whatever its args, and copy relies on copyChildren, since the class declares no fields.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class LinearGhostingDarkGL : ImageGeomTransformGL() {
    override fun getName(): String = "glitch_linear_ghosting_dark_gl"
    override fun getProgramFileName(): String = "glitch_ghosting_dark"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Count", 21, getFloat("count", args, 0f))
        program.add("u_Dampening", 21, getFloat("dampening", args, 0f))
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val r = LinearGhostingDarkGL()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = LinearGhostingDarkGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * Here count stays a float, unlike the Int taken by IteratedRectTilesGL.create. Each value
         * is stored as given rather than wrapped in Constant.
         */
        @JvmStatic fun create(source: Filter?, count: Float, intensity: Float, dampening: Float, tx: Float, ty: Float, scale: Float): Filter {
            val r = LinearGhostingDarkGL()
            r.setArg("source", source)
            r.setArg("model_x", tx)
            r.setArg("model_y", ty)
            r.setArg("model_scale", scale)
            r.setArg("count", count)
            r.setArg("intensity", intensity)
            r.setArg("dampening", dampening)
            return r
        }
    }
}
