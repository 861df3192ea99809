/*
 * Draws colored halftone dots on the GPU over a geometry-transformed source. create fills in the
 * arguments the shader needs, and completeProgram later turns those arguments into the dampening,
 * intensity, variability and count uniforms.
 */
package com.bravotec.paplib.filter.art

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class ColoredHalftoneDots : ImageGeomTransformGL() {
    companion object {
        /**
         * One uid is shared by every instance and returned from getProgramUid whatever the
         * arguments are.
         */
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(
            source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float
        ): Filter {
            // The model transform is placed at tx, ty with the given scale and angle 0, while
            // dampening, regularity and count all start at 0.
            val dots = ColoredHalftoneDots()
            dots.setArg("source", source)
            dots.setArg("model_scale", Constant(scale))
            dots.setArg("model_angle", 0f)
            dots.setArg("model_x", Constant(tx))
            dots.setArg("model_y", Constant(ty))
            dots.setArg("intensity", intensity)
            dots.setArg("dampening", Constant(0f))
            dots.setArg("regularity", 0f)
            dots.setArg("count", 0)
            dots.initLocusFields()
            return dots
        }

        val TAG = ColoredHalftoneDots::class.java.toString()
    }

    override fun getName(): String {
        return "art_colored_haltone_dots"
    }

    override fun getProgramFileName(): String {
        return "art_colored_haltone_dots"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        // copyChildren fills the fresh instance, so the copy has the same type as the original and
        // no new uid.
        val f : Filter = ColoredHalftoneDots()
        copyChildren(f)
        return f
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    // this handles any setup code needed by the specific program, e.g., uniform settings.
    @Throws(EvalException::class)
    override fun completeProgram(
        program: DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val brightness = getFloat("dampening", args, 0f)
        // The defaults apply only when an argument is absent; a filter built by create sends count
        // 0, not 10.
        val rowVariance = getFloat("regularity", args, 100f)
        val intensity = getFloat("intensity", args, defaultIntensity)
        val numColumns = getInt("count", args, 10)

        program.add("u_Dampening", 21, brightness)
        program.add("u_Intensity", 21, intensity)
        // Regularity is flipped before it is sent: create's 0 gives u_Variability 100, and the
        // default of 100 gives 0.
        program.add("u_Variability", 21, 100f - rowVariance)
        program.add("u_Count", 10, numColumns)
    }
}
