/*
 * Sets up a tiled streak glitch filter on ImageGeomTransformGL and passes mode, seed, regularity,
 * colour, thickness and balance to its shader as uniforms. create fills the argument map with the
 * model transform and starting values, then calls initLocusFields. completeProgram reads the map
 * back by the same keys when the program is built. All instances share one program uid, and the
 * base class is told that the filter supplies an inverse model transform.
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

class StreakTiled : ImageGeomTransformGL() {
    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG: String = StreakTiled::class.java.toString()
        @JvmStatic
        fun create(source: Filter, balance: Float, scale: Float, regularity: Float): Filter {
            val streak = StreakTiled()
            streak.setArg("source", source)
            streak.setArg("model_x", 0f)
            streak.setArg("model_y", 0f)
            streak.setArg("model_angle", 0f)
            streak.setArg("model_scale", scale)
            streak.setArg("count", 1)
            streak.setArg("mode", 0)
            streak.setArg("random_seed", 0f)
            streak.setArg("regularity", regularity)
            streak.setArg("balance", balance)
            streak.setArg("color1", Color.BLACK)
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
        // Mode is read as an Int and sent with a different type code from the Float uniforms
        // below.
        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))
        program.add(
            "u_Seed",
            21,
            Filter.getFloat("random_seed", args, 0f)
        )
        program.add(
            "u_Regularity",
            21,
            Filter.getFloat("regularity", args, 100f)
        )
        program.add("u_Color1", 24,
            colorToFloat4(
                Filter.getInt(
                    "color1",
                    args,
                    Color.BLACK
                )
            )
        )
        // Thickness is squared and scaled by 0.01, so 10 gives 1.0 and 50 gives 25.0. With no
        // stored value the uniform is 0.
        program.add(
            "u_Thickness",
            21,
            Filter.getFloat("thickness", args, 0f)
                .let { it * it * 0.01f })
        program.add(
            "u_Balance",
            21,
            Filter.getFloat("balance", args, 0f)
        )
    }

    override fun copy(): Filter {
        val copied = StreakTiled()
        copyChildren(copied)
        return copied
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return StreakTiled.uid
    }

    override fun getName(): String = "glitch_tiled_streak"

    override fun getProgramFileName(): String {
        return "glitch_tiled_streak"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean = true
}
