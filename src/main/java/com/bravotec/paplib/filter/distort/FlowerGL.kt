/*
 * Supplies the parameters of a geometric distortion shader loaded from the "distort_flower"
 * program file, on top of ImageGeomTransformGL. completeProgram reads dampening, regularity,
 * intensity and count from the filter's arguments and adds them as four float uniforms, passing
 * regularity inverted as variability. The companion create builds a filter with a source, a model
 * placement and fixed angle and regularity. copy makes a fresh instance and hands it to
 * copyChildren.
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

class FlowerGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {

        val dampening = getFloat("dampening", args, 0.0f)
        val regularity = getFloat("regularity", args, 100.0f)
        val intensity = getFloat("intensity", args, defaultIntensity)
        val count = getFloat("count", args, 20.0f)

        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        // Regularity is sent inverted: the default 100 gives variability 0, and regularity 30
        // gives 70.
        program.add("u_Variability", 21, 100.0f - regularity)
        program.add("u_Count", 21, count)
    }

    override fun getName(): String = "flower_gl"

    override fun getProgramFileName(): String = "distort_flower"

    /**
     * Every instance returns the same companion uid whatever its arguments, so all instances of
     * this class share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = FlowerGL()
        copyChildren(ret)
        return ret
    }

    companion object {
        val TAG = FlowerGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float, count: Float, intensity: Float, dampening: Float): Filter {
            val flower = FlowerGL()

            flower.setArg("source", source)
            flower.setArg("count", count)
            flower.setArg("model_scale", Constant(scale))
            flower.setArg("model_angle", 0.0f)
            flower.setArg("model_x", Constant(tx))
            flower.setArg("model_y", Constant(ty))
            flower.setArg("intensity", Constant(intensity))
            flower.setArg("dampening", Constant(dampening))
            flower.setArg("regularity", 100.0f)
            return flower
        }
    }
}
