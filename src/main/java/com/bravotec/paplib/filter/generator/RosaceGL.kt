/*
 * Supplies the generator_rosaces program with its parameters: two colors, a count, a regularity, a
 * balance, a random seed and a perspective, each taken from the argument map with a default when
 * missing. Count, balance and perspective are reshaped before being passed on, while the rest go
 * through unchanged. create fills all of these keys plus the model_* and aspect_ratio keys used by
 * ImageGeomTransformGL, and no source bitmap is read.
 */
package com.bravotec.paplib.filter.generator

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

/**
 * A generator of rosaces with an optional perspective.
 */
class RosaceGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)

        // The program receives one less than the requested count: 10 becomes 9, and the default of
        // 1 becomes 0.
        var count = Filter.getInt("count", args, 1) - 1
        val regularity = Filter.getFloat("regularity", args, 0F)
        // Maps balance onto distribution as (balance + 100) / 2, so -100 gives 0, 0 gives 50 and
        // 100 gives 100.
        var distribution = (Filter.getFloat("balance", args, 0F) + 100F) / 2

        program.add("u_Count", 10, count)

        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))

        program.add("u_Regularity", 21, regularity)
        program.add("u_Distribution", 21, distribution)
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0F))

        // The program gets tan(PI/2 - perspective), the cotangent of the angle in radians. PI/4
        // gives 1, while the default 0 gives tan(PI/2), a very large value.
        val perspective = Filter.getFloat("perspective", args, 0F).toDouble()
        program.add("u_Perspective", 21, Math.tan(Math.PI / 2 - perspective).toFloat())
    }

    override fun copy(): Filter {
        val result = RosaceGL()
        copyChildren(result)

        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "generator_rosaces"
    }

    override fun getProgramFileName(): String {
        return "generator_rosaces"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = RosaceGL::class.java.toString()

        fun create(color1: Int, color2: Int, scale: Float): Filter {
            val filter = RosaceGL()
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)

            filter.setArg("model_x", 0F)
            filter.setArg("model_y", 0F)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0F)
            filter.setArg("aspect_ratio", 1F)

            // With count 10 and balance 0, completeProgram passes a count of 9 and a distribution
            // of 50.
            filter.setArg("count", 10F)
            filter.setArg("regularity", 0F)
            filter.setArg("balance", 0F)
            filter.setArg("random_seed", 0F)
            filter.setArg("perspective", 0F)

            return filter
        }
    }
}
