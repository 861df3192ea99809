/*
 * Configures a circuit-like pattern generator drawn by a shader program, with no source bitmap.
 * completeProgram turns user-facing args into shader uniforms, adjusting three of them on the way:
 * count is lowered by one, balance is remapped, and perspective is converted through a tangent.
 * create builds a full argument set with a fixed model placement and a caller-given scale.
 */
package com.bravotec.paplib.filter.generator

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

import kotlin.math.PI
import kotlin.math.tan

class Circuit : ImageGeomTransformGL() {

    override fun getName(): String = "generator_circuit"

    override fun getProgramFileName(): String = "generator_circuit"

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = Circuit()
        copyChildren(ret)
        return ret
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val c1 = getInt("color1", args, Color.BLACK)
        val c2 = getInt("color2", args, Color.WHITE)
        // One is subtracted before upload. Create's count of 10 becomes u_Count 9, and the
        // fallback of 1 becomes 0.
        val count = getInt("count", args, 1) - 1
        val regularity = getFloat("regularity", args, 0f)
        // Maps balance from -100..100 onto 0..100. For example, -100 gives 0, create's 0 gives 50
        // and 100 gives 100.
        val dist = (getFloat("balance", args, 0f) + 100f) / 2
        program.add("u_Count", 10, count)
        program.add("u_Color1", 24, colorToFloat4(c1))
        program.add("u_Color2", 24, colorToFloat4(c2))
        program.add("u_Regularity", 21, regularity)
        program.add("u_Distribution", 21, dist)
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        program.add("u_Thickness", 21, getFloat("thickness", args, 50f))
        program.add("u_Roundedness", 21, getFloat("roundedness", args, 0f))
        // Perspective is used as radians in tan(PI/2 - p). A value of PI/4 gives 1. Create's 0
        // gives tan(PI/2), which is a very large number, and values nearer PI/2 shrink it toward
        // 0.
        program.add("u_Perspective", 21, tan(PI / 2.0 - getFloat("perspective", args, 0f)).toFloat())
    }

    /**
     * The result is the same companion uid for every instance, whatever args hold.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG: String = Circuit::class.java.toString()

        /**
         * Every pattern key is given an explicit value, so completeProgram never needs its
         * fallbacks for a filter made here.
         */
        fun create(color1: Int, color2: Int, scale: Float): Filter {
            val ret = Circuit()
            ret.setArg("color1", color1)
            ret.setArg("color2", color2)
            ret.setArg("model_x", 0f);
            ret.setArg("model_y", 0f);
            ret.setArg("model_scale", scale);
            ret.setArg("model_angle", 0f);
            ret.setArg("aspect_ratio", 1f)
            ret.setArg("count", 10f)
            ret.setArg("regularity", 0f)
            ret.setArg("roundedness", 50f)
            ret.setArg("thickness", 50f)
            ret.setArg("balance", 0f)
            ret.setArg("random_seed", 0f)
            ret.setArg("perspective", 0f)
            return ret
        }
    }
}
