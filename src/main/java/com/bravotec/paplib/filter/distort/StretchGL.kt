/*
 * Sets up a GPU distortion pass with the same uniform handling as SlimGL: dampening and intensity
 * are read from the argument map and uploaded. The create factory sets the source, scale and
 * position, but not model_angle. The program uid is shared by all instances.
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

class StretchGL : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Defaults for absent keys are dampening 0 and intensity defaultIntensity.
        val dampening = Filter.getFloat("dampening", args, 0f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }


    public override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    public override fun copy(): Filter {
        val clone = StretchGL()
        copyChildren(clone)
        return clone
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "stretch_gl"
    }

    /**
     * This is the program file this pass loads, and it differs from the string returned by
     * getName.
     */
    override fun getProgramFileName(): String = "distort_stretch"

    companion object {
        val TAG = StretchGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()
        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, dampening: Float): Filter {
            val f = StretchGL()
            f.setArg("source", source)
            f.setArg("model_scale", Constant(scale))
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            f.setArg("intensity", Constant(intensity))
            f.setArg("dampening",Constant(dampening))
            return f
        }
    }
}
