/*
 * Sets up a GPU Truchet-tile generator with no source image. create sets colours, placement, count
 * and a mode bit mask. completeProgram turns these into uniforms, decoding the mask into a list of
 * tile type numbers plus its length. The companion uid identifies the generator_truchet program
 * for every instance.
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
import java.util.ArrayList
import java.util.HashMap

class TruchetGL : ImageGeomTransformGL() {

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return TruchetGL.uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val color1 = getInt("color1", args, Color.BLACK)
        val color2 = getInt("color2", args, Color.WHITE)
        // As in the sine-wave generator, the shader receives count minus one, so a count of 1
        // sends 0.
        val count = getInt("count", args, 1) - 1
        val regularity = getFloat("regularity", args, 0f)
        // A balance of -100..100 maps to 0..100, with 0 giving 50; create sets balance 0.
        val distribution = (100.0f + getFloat("balance", args, 0f)) / 2
        program.add("u_Count", 10, count )
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_Regularity", 21, regularity)
        program.add("u_Distribution", 21, distribution)
        // each set bit of the mode selects a tile type (1-based bit position)
        var typeArg = getInt("mode", args, 1)
        val prom = ArrayList<Int>()
        var index = 1
        // Reads the bits from the lowest upward. Mode 5 (binary 101) yields [1, 3], and mode 0
        // yields an empty list. A negative mode produces no entries because its remainders are 0
        // or -1, yet the loop still ends because division rounds toward zero.
        while (typeArg != 0) {
            if (typeArg % 2 == 1) {
                prom.add(index)
            }
            typeArg /= 2
            index += 1
        }
        val promAr = IntArray(prom.size)
        prom.forEachIndexed { index, s -> promAr[index] = s }
        program.add("u_Type", 205, promAr)
        // The length tells the shader how many u_Type entries are filled; for mode 5 it is 2.
        program.add("u_Types", 10, promAr.count())

    }

    override fun getProgramFileName(): String {
        return "generator_truchet"
    }

    override fun getName(): String {
        return "truchet_gl"
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val f = TruchetGL()
        copyChildren(f)
        return f
    }

    companion object {
        val TAG: String = TruchetGL::class.java.toString()

        fun create(color1: Int, color2: Int, scale: Float, count: Int, mode: Int): Filter {
            val f = TruchetGL()
            f.setArg("color1", color1)
            f.setArg("color2", color2)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_scale", scale)
            f.setArg("model_angle", 0f)
            f.setArg("aspect_ratio", 1f) // assume 1:1
            f.setArg("mode", mode)
            f.setArg("count", count)
            f.setArg("regularity", 0f)
            f.setArg("balance", 0f)
            return f
        }

        internal var uid = 0L

        init {
            uid = GLUtilities.generateUid()
        }
    }
}
