/*
 * Builds a GL image filter whose streak shader takes count, length and balance uniforms on top of
 * the model transform handled by ImageGeomTransformGL. create stores every argument by name and
 * then calls initLocusFields once all of them are set. completeProgram later reads those same
 * names back out of the args map when the shader program is assembled. Every instance reports one
 * class-wide program uid, so all of them share one compiled program.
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

class StreakInterpolateGL : ImageGeomTransformGL() {
    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG: String = StreakInterpolateGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, scale: Float, count: Float): Filter {
            val streak = StreakInterpolateGL()
            streak.setArg("source", source)
            streak.setArg("count", count)
            streak.setArg("model_x", 0f)
            streak.setArg("model_y", 0f)
            streak.setArg("model_scale", scale)
            streak.setArg("model_angle", 0f)
            streak.setArg("length", 100f)
            streak.setArg("balance", 0f)
            streak.initLocusFields()
            return streak
        }
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // The fallbacks here match the create defaults for length and balance, so a filter built
        // without create still gets those values.
        program.add("u_Count", 21, Filter.getFloat("count", args, 0f))
        program.add("u_Length", 21, Filter.getFloat("length", args, 100f))
        program.add("u_Balance", 21, Filter.getFloat("balance", args, 0f))
    }

    override fun copy(): Filter {
        val copied = StreakInterpolateGL()
        copyChildren(copied)
        return copied
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return StreakInterpolateGL.uid
    }

    override fun getName(): String = "glitch_streak_interpolate"

    override fun getProgramFileName(): String {
        return "glitch_streak_interpolate"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun doInverseModelTransform(): Boolean {
        return true
    }
}
