/*
 * Wraps the double-sine shader as a filter. create wraps every arg in a Constant, and
 * completeProgram adds dampening and intensity as float uniforms. The model_* args are not read in
 * this class. All instances share one uid, and copy duplicates the args with copyChildren.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * Supplies the "distort_double_sine" shader with dampening and intensity: the picture is waved
 * along both axes at once; translation and scale come from the model_* args handled by the base
 * class.
 */
class DoubleSineGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing dampening gives 0.
        program.add("u_Dampening", 21, getFloat("dampening", args, 0f))
        // A missing intensity falls back to the base class default.
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
    }

    override fun getName(): String {
        return "double_sine_gl"
    }

    override fun getProgramFileName(): String {
        return "distort_double_sine"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = DoubleSineGL()
        copyChildren(ret)
        return ret
    }

    override fun isIntensityBlendable() = true
    override fun supplyInverseModelTransform() = true

    companion object {
        /**
         * One uid is shared by every DoubleSineGL.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float, intensity: Float, dampening: Float): Filter {
            val out = DoubleSineGL()
            out.setArg("source", source)
            out.setArg("model_scale", Constant(scale))
            out.setArg("model_x", Constant(tx))
            out.setArg("model_y", Constant(ty))
            out.setArg("intensity", Constant(intensity))
            out.setArg("dampening", Constant(dampening))
            return out
        }
    }
}
