/*
 * Configures a GL image-geometry filter that loads the program file art_watercolor1, while getName
 * reports art_watercolor. create stores only source, intensity and balance, and completeProgram
 * passes the two numbers on as float uniforms.
 */
package com.bravotec.paplib.filter.art

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class Watercolor : ImageGeomTransformGL() {

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = Watercolor::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, balance: Float): Filter {
            val f = Watercolor()

            f.setArg("source", source)

            f.setArg("intensity", intensity)
            f.setArg("balance", balance)

            return f
        }
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "art_watercolor"

    override fun getProgramFileName(): String = "art_watercolor1"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val intensity = Filter.getFloat("intensity", args, 0f)
        val balance = Filter.getFloat("balance", args, 0f)

        // uniform type code 21: float
        program.add("u_Intensity", 21, intensity)
        // Balance is squared and scaled by 0.01, so 10 gives 1, 50 gives 25 and 100 gives 100. A
        // negative balance gives the same value as its positive.
        program.add("u_Balance", 21, balance * balance * 0.01f)
    }

    /**
     * Always true here. The other filters in this package override supplyInverseModelTransform
     * instead.
     */
    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val copy: Filter = Watercolor()
        copyChildren(copy)
        return copy
    }

    override fun isIntensityBlendable() = true
}
