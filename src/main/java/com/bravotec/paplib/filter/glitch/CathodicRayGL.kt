/*
 * Configures a cathodic-ray glitch. create stores intensity, balance and a translation as args,
 * fixes model scale at 1 and calls initLocusFields. completeProgram then reads intensity and
 * balance back into two float uniforms. The filter also asks the base class to apply the inverse
 * model transform.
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

class CathodicRayGL : ImageGeomTransformGL() {
    override fun getProgramFileName(): String = "glitch_cathodic_ray"

    override fun getName(): String = "glitch_cathodic_ray"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun doInverseModelTransform(): Boolean = true

    override fun copy(): Filter {
        val copy = CathodicRayGL()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // 21 = float uniform
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        // Balance, like intensity, defaults to 0 when absent.
        program.add("u_Balance", 21, getFloat("balance", args, 0f))
    }


    companion object {
        val TAG = CathodicRayGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, balance: Float, tx: Float, ty: Float): Filter {
            val filter = CathodicRayGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("balance", balance)
            filter.setArg("model_x", tx)
            filter.setArg("model_y", ty)
            // Scale is fixed at 1 and no model_angle arg is set here, so tx and ty are the only
            // placement inputs callers provide.
            filter.setArg("model_scale", 1f)
            filter.initLocusFields()
            return filter
        }
    }
}
