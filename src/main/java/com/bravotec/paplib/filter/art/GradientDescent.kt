/*
 * Builds a GPU filter that runs the art_test shader program over a geometry-transformed source.
 * Its only inputs to that shader are intensity and phase, which completeProgram reads from the
 * arguments and sends as uniforms.
 */
package com.bravotec.paplib.filter.art

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class GradientDescent : ImageGeomTransformGL() {
    companion object {
        /**
         * This uid is shared by all instances and returned from getProgramUid regardless of the
         * arguments.
         */
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(
            source: Filter,
            intensity: Float
        ): Filter {
            // The filter starts with phase 0, and intensity is the only setting a caller chooses.
            val d = GradientDescent()
            d.setArg("source", source)
            d.setArg("intensity", intensity)
            d.setArg("phase", 0f)
            return d
        }

        val TAG = GradientDescent::class.java.toString()
    }

    override fun getName(): String {
        return "art_test"
    }

    override fun getProgramFileName(): String {
        return "art_test"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    /**
     * This overrides doInverseModelTransform, not the supplyInverseModelTransform that the other
     * filters here override.
     */
    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val f : Filter = GradientDescent()
        copyChildren(f)
        return f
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
        // With no intensity argument this sends 0, not the base class's defaultIntensity.
        val intensity = getFloat("intensity", args, 0f)
        val phase = getFloat("phase", args, 0f)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Phase", 21, phase)
    }
}
