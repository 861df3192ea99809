/*
 * Configures the circle inversion distortion shader, whose program file name equals the filter
 * name. create stores a source and constant model position, scale, intensity and dampening
 * arguments. completeProgram later reads dampening and intensity back from the evaluated args and
 * sends them to the shader as float uniforms.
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

class CircleInversionGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Dampening defaults to 0 when absent, while intensity defaults to the inherited
        // defaultIntensity.
        val dampening = getFloat(DAMPENING_KEY, args, DAMPENING_DEFAULT)
        val intensity = getFloat("intensity", args, defaultIntensity)

        // 21 is the uniform type code used for float uniforms
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
    }

    override fun getName(): String {
        return NAME
    }

    override fun getProgramFileName(): String {
        return PROGRAM_NAME
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    /**
     * Builds a fresh instance and relies on copyChildren for its arguments, since the class holds
     * no fields of its own.
     */
    override fun copy(): Filter {
        val ret = CircleInversionGL()
        copyChildren(ret)
        return ret
    }

    override fun isIntensityBlendable() = true
    override fun supplyInverseModelTransform() = true

    companion object {
        val TAG = CircleInversionGL::class.java.toString()

        const val NAME = "distort_circle_inversion"
        /**
         * Generated once per class load and returned by getProgramUid for any args, so all
         * instances share one program id.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * Takes the value of NAME, so renaming the filter also changes which shader file is
         * loaded.
         */
        private const val PROGRAM_NAME = NAME

        private const val DAMPENING_KEY = "dampening"
        private const val DAMPENING_DEFAULT = 0.0f

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float, intensity: Float, dampening: Float): Filter {
            val out = CircleInversionGL()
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
