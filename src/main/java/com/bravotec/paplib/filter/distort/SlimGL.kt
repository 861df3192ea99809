/*
 * Sets up a GPU distortion pass that uploads only a dampening and an intensity uniform from the
 * argument map. Placement comes from the model_* arguments that create stores. All instances share
 * one program uid, and the program is loaded from the file named by getProgramFileName.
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

class SlimGL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // When the keys are absent, dampening defaults to 0 and intensity defaults to
        // defaultIntensity.
        val dampening = Filter.getFloat("dampening", args, 0f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
    }


    public override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    public override fun copy(): Filter {
        val clone = SlimGL()
        copyChildren(clone)
        return clone
    }

    /**
     * args is ignored, so every SlimGL instance reports the same uid, generated once when the
     * companion object is initialised.
     */
    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "slim_gl"
    }

    override fun getProgramFileName(): String = "distort_slim"

    companion object {
        val TAG = SlimGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, dampening : Float): Filter {
            val f = SlimGL()
            f.setArg("source", source)
            f.setArg("model_scale", Constant(scale))
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            // Unlike StretchGL.create, this factory also fixes model_angle at 0.
            f.setArg("model_angle", Constant(0f))
            f.setArg("intensity", Constant(intensity))
            f.setArg("dampening",Constant(dampening))
            return f
        }
    }
}
