/*
 * Builds a GL image-geometry filter for the shader glitch_broken_geom_rgb3. It supplies the most
 * uniforms of these filters: mode, count, intensity, regularity, power, seed and a balance factor
 * derived from the raw balance arg. create stores the source, a model translation and scale, an
 * identity view, the mode, the balance and the count. It also fixes intensity, seed, power and
 * regularity, then calls initLocusFields once all args exist. completeProgram reads these keys
 * back, using the fallback given to each getter when a value is missing. Every instance shares one
 * class-wide uid, and copy passes a new instance to copyChildren.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import kotlin.math.abs

class GeomBreakRGB3 : ImageGeomTransformGL() {

    override fun getName(): String = "glitch_broken_geom_rgb3"

    override fun getProgramFileName(): String = "glitch_broken_geom_rgb3"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun mirrorTexture(): Boolean = false

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The mode falls back to 10, the count to 1, and the remaining floats to 0.
        program.add("u_Mode", 21, getFloat("mode", args, 10f))
        program.add("u_Count", 10, getInt("count", args, 1))
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
        program.add("u_Regularity", 21, getFloat("regularity", args, 0.0f))
        // The key here is upper-case POWER, the same spelling that create uses.
        program.add("u_Power", 21, getFloat("POWER", args, 0.0f))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0.0f))
        // Maps the signed balance onto an exponential factor around 1
        val b = getFloat("balance", args, 0.0f)
        // The sign of b is kept outside the power, so the result is 2 raised to ±0.1·|b|^1.2. For
        // example, b=10 gives 10^1.2≈15.85, then 0.1·15.85≈1.585 and 2^1.585≈3.0. b=-10 gives
        // about 0.33, and b=0 gives exactly 1.
        program.add("u_Balance", 21, (Math.pow(2.0, 0.1 * (if (b >= 0.0) 1.0 else -1.0) * Math.pow(
            abs(b).toDouble(), 1.2)))
            .toFloat())
    }

    override fun copy(): Filter {
        val result = GeomBreakRGB3()
        copyChildren(result)
        return result
    }

    companion object {
        /**
         * Generated once, when the companion object loads; getProgramUid returns it for every
         * GeomBreakRGB3 regardless of args.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GeomBreakRGB3::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, count: Int, mode: Float, balance: Float): Filter {
            val program = GeomBreakRGB3()
            program.setArg("source", source)
            // Intensity is fixed at 50, while balance and mode come straight from the caller.
            program.setArg("intensity", 50f)
            program.setArg("balance", balance)
            program.setArg("model_x", tx)
            program.setArg("model_y", ty)
            program.setArg("model_scale", scale)
            program.setArg("model_angle", 0f)
            program.setArg("view_x", 0f)
            program.setArg("view_y", 0f)
            program.setArg("view_scale", 1f)
            program.setArg("view_angle", 0f)
            program.setArg("mode", mode)
            // The seed, power and regularity are set to 0, 50 and 100. None of them is a parameter
            // of create.
            program.setArg("random_seed", 0f)
            program.setArg("count", count)
            program.setArg("POWER", 50.0)
            program.setArg("regularity", 100.0)
            // Runs only after every one of the fifteen args has been set.
            program.initLocusFields()
            return program
        }
    }
}
