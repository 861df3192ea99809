/*
 * Sets up a GPU distortion pass that takes one source filter and a model placement.
 * completeProgram reads dampening, intensity, count and dispersion from the argument map and hands
 * each one to the program as a uniform. The create factory fills that map with every key that
 * completeProgram reads. Every instance reports the same program uid.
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

class RipplesWithDispersion : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {

        // Missing keys fall back to these defaults: dampening 0 and count 20. Intensity and
        // dispersion both use defaultIntensity rather than having a default of their own.
        val dampening = Filter.getFloat("dampening", args, 0f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val count = Filter.getFloat("count", args, 20f)
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Count", 21, count)
        val dispersion = Filter.getFloat("dispersion", args, defaultIntensity)
        program.add("u_Dispersion", 21, dispersion)
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }


    public override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    /**
     * Builds a fresh instance and passes it to copyChildren. The class has no fields of its own,
     * so nothing else is copied here.
     */
    public override fun copy(): Filter {
        val clone = RipplesWithDispersion()
        copyChildren(clone)
        return clone
    }

    /**
     * Returns the class-wide uid whatever args holds, so all instances share one program id. The
     * uid is generated once, when the companion object is initialised.
     */
    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "distort_ripples_dispersion"
    }

    override fun getProgramFileName(): String = "distort_ripples_dispersion"

    companion object {
        val TAG = RipplesWithDispersion::class.java.toString()
        internal var uid = GLUtilities.generateUid()
        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, count: Float, intensity: Float, dampening: Float, dispersion: Float): Filter {
            val f = RipplesWithDispersion()
            f.setArg("source", source)
            // count is the only numeric argument here that is stored as a bare float instead of
            // being wrapped in Constant.
            f.setArg("count", count)
            f.setArg("model_scale", Constant(scale))
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            f.setArg("intensity", Constant(intensity))
            f.setArg("dampening", Constant(dampening))
            f.setArg("dispersion",Constant(dispersion))
            return f
        }
    }
}
