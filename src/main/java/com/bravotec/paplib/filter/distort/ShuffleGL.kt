/*
 * Sets up a GPU displacement pass over a source filter. completeProgram reads phase, regularity,
 * intensity and perspective and converts some of them before uploading them as uniforms.
 * Regularity is inverted into a variability value, and perspective is mapped through a tangent.
 * The create factory places the model and zeroes phase and perspective.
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

class ShuffleGL : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val phase = Filter.getFloat("phase", args, 0f)
        // regularity defaults to 100, which makes u_Variability 0 below; a regularity of 30 gives
        // 70.
        val regularity = Filter.getFloat("regularity", args, 100f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val perspective = Filter.getFloat("perspective", args, 0f)
        // The uploaded value is tan(π/2 − perspective). A perspective of 0 gives about 1.6e16, and
        // π/4 gives 1. Between 0 and π/2, a larger perspective therefore yields a smaller value.
        program.add("u_Perspective", 21, Math.tan(Math.PI / 2 - perspective).toFloat())
        program.add("u_Intensity", 21, intensity)
        program.add("u_Variability", 21, 100f - regularity)
        program.add("u_Phase", 21, phase)
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    public override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    public override fun copy(): Filter {
        val clone = ShuffleGL()
        copyChildren(clone)
        return clone
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "shuffle_gl"
    }

    /**
     * The program file name differs from the string returned by getName, so renaming one does not
     * rename the other.
     */
    override fun getProgramFileName(): String {
            return "break_shuffle"
        }

    companion object {
        val TAG = ShuffleGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float): Filter {
            val p = ShuffleGL()
            p.setArg("source", source)
            p.setArg("model_scale", Constant(scale))
            // model_angle, perspective and phase are stored as bare floats set to 0, not wrapped
            // in Constant.
            p.setArg("model_angle", 0f)
            p.setArg("model_x", Constant(tx))
            p.setArg("model_y", Constant(ty))
            p.setArg("intensity", Constant(intensity))
            p.setArg("perspective", 0f)
            p.setArg("phase", 0f)
            return p
        }
    }
}
