/*
 * Feeds a distortion shader loaded from "distort_linearripples" with intensity, variability and a
 * perspective factor. completeProgram turns the perspective argument, an angle in radians, into
 * its tangent before adding it as a uniform, and passes regularity inverted as variability. The
 * companion create sets placement, scale, perspective and intensity, with angle 0 and regularity
 * 100.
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

class LinearRipplesGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {

        val persp = getFloat("perspective", args, 0.0f)
        // the tangent diverges at a right angle, so use a large value from there on
        val tan = if (persp < Math.PI / 2.0f) Math.tan(persp.toDouble()).toFloat() else 100000

        val regularity = getFloat("regularity", args, 100.0f)
        val intensity = getFloat("intensity", args, defaultIntensity)

        program.add("u_Intensity", 21, intensity)
        program.add("u_Variability", 21, 100.0f - regularity)
        program.add("u_Perspective", 21, tan)
    }

    override fun getName(): String = "linear_ripples_gl"

    override fun getProgramFileName(): String = "distort_linearripples"

    /**
     * All instances share the companion uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = LinearRipplesGL()
        copyChildren(ret)
        return ret
    }

    companion object {
        val TAG = LinearRipplesGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float, intensity: Float, perspective: Float): Filter {
            val linear = LinearRipplesGL()

            linear.setArg("source", source)
            linear.setArg("model_scale", Constant(scale))
            linear.setArg("model_angle", 0.0f)
            linear.setArg("model_x", Constant(tx))
            linear.setArg("model_y", Constant(ty))
            linear.setArg("perspective", perspective)
            linear.setArg("intensity", Constant(intensity))
            linear.setArg("regularity", 100.0f)
            return linear
        }
    }
}
