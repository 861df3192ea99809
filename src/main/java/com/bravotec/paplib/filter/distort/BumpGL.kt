/*
 * Configures the bump distortion shader named by PROGRAM_NAME. create builds the filter from a
 * source plus position, scale, intensity and dampening arguments, each wrapped in a Constant. When
 * the program is prepared, completeProgram reads dampening and intensity back from the evaluated
 * args and uploads them as float uniforms. The model_x, model_y and model_scale arguments are
 * stored but not read in this class.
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

class BumpGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Dampening falls back to 0 when the key is absent. Intensity instead falls back to the
        // inherited defaultIntensity rather than a constant of its own.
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

    /**
     * Ignores args and returns one id per class, generated once when the companion loads, so every
     * BumpGL instance reports the same program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = BumpGL()
        copyChildren(ret)
        return ret
    }

    override fun isIntensityBlendable() = true
    override fun supplyInverseModelTransform() = true

    companion object {
        val TAG = BumpGL::class.java.toString()

        const val NAME = "bump_gl"
        internal var uid = GLUtilities.generateUid()

        private const val PROGRAM_NAME = "distort_bump"

        private const val DAMPENING_KEY = "dampening"
        private const val DAMPENING_DEFAULT = 0.0f

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float, intensity: Float, dampening: Float): Filter {
            val out = BumpGL()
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
