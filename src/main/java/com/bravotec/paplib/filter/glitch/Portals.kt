/*
 * Adds the portal shader's count, intensity and seed uniforms and builds a configured instance.
 * The portal grid is placed by the model_* args that create sets, and completeProgram does not
 * read them. Every method except completeProgram returns a constant, and the uid is shared by all
 * instances.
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

/**
 * Round portals, one in each cell of a grid in model space. A portal shows the picture around
 * another cell, as far away as intensity says; what is seen there through a portal again goes
 * through it too, up to count times.
 */
class Portals : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "glitch_portals"

    override fun getProgramFileName(): String = "glitch_portals"

    override fun supplyInverseModelTransform(): Boolean = true

    override fun isIntensityBlendable(): Boolean = true

    // uniform type codes: 10 = int, 21 = float
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing count gives 1; create always stores the caller's count.
        program.add("u_Count", 10, getInt("count", args, 1))
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        // A missing seed gives 0, the same value create stores.
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
    }

    override fun copy(): Filter {
        val r = Portals()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = Portals::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, scale: Float, intensity: Float, count: Int): Filter {
            val r = Portals()
            r.setArg("source", source)
            r.setArg("intensity", intensity)
            r.setArg("count", count)
            r.setArg("random_seed", 0f)
            r.setArg("model_x", 0f)
            r.setArg("model_y", 0f)
            r.setArg("model_scale", scale)
            r.setArg("model_angle", 0f)
            return r
        }
    }
}
