/*
 * Sets up a GPU distortion pass that uploads dampening, intensity, shadows and power uniforms. It
 * also uploads a centre transform built from offset_x and offset_y. Two create overloads build the
 * argument map; the shorter one fixes dampening at 0, and both set the offsets and shadows to 0.
 * All instances share one program uid.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

class Swirl : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // dampening defaults to 50 here, but both create overloads set it explicitly. The 50
        // default therefore applies only to filters whose args lack the key.
        val dampening = Filter.getFloat("dampening", args, 50f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        val shadows = Filter.getFloat("shadows", args, defaultIntensity)
        program.add("u_Shadows", 21, shadows)
        // The key is the upper-case string "POWER", and it must match exactly what create stores.
        val POWER = Filter.getFloat("POWER", args, defaultIntensity)
        program.add("u_Power", 21, POWER)

// center offset transform
        val offset_x = Filter.getFloat("offset_x", args, 0f)
        // The offsets are turned into a transform whose last two arguments are fixed at 1f and 0f.
        // Its array is uploaded with 33 rather than the 21 used for the scalar uniforms. With the
        // zero offsets set by create, only those fixed arguments shape the transform.
        val offset_y = Filter.getFloat("offset_y", args, 0f)
        val t1 = ImageTransformGL.getTransform(offset_x, offset_y, 1f, 0f)
        val arr = t1.array
        program.add("u_CenterTransform", 33, arr)
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    public override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    public override fun copy(): Filter {
        val clone = Swirl()
        copyChildren(clone)
        return clone
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "distort_swirl"
    }

    override fun getProgramFileName(): String = "distort_swirl"

    companion object {
        val TAG = Swirl::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, power: Float): Filter {
            val r = Swirl()
            r.setArg("source", source)
            r.setArg("model_scale", Constant(scale))
            r.setArg("model_x", Constant(tx))
            r.setArg("model_y", Constant(ty))
            r.setArg("offset_x", Constant(0f))
            r.setArg("offset_y", Constant(0f))
            // shadows and POWER are stored as bare floats, while the other numeric arguments are
            // wrapped in Constant.
            r.setArg("shadows", 0f)
            r.setArg("intensity", Constant(intensity))
            r.setArg("dampening", Constant(0f))
            r.setArg("POWER", power)
            return r
        }

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, power: Float, dampening: Float): Filter {
            val r = Swirl()
            r.setArg("source", source)
            r.setArg("model_scale", Constant(scale))
            r.setArg("model_x", Constant(tx))
            r.setArg("model_y", Constant(ty))
            r.setArg("offset_x", Constant(0f))
            r.setArg("offset_y", Constant(0f))
            r.setArg("shadows", 0f)
            r.setArg("intensity", Constant(intensity))
            r.setArg("dampening", Constant(dampening))
            r.setArg("POWER", power)
            return r
        }
    }
}
