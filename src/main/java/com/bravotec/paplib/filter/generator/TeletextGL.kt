/*
 * Sets up a GPU teletext-style generator that draws without a source image. create fills in
 * placement and regularity arguments. completeProgram converts regularity and perspective into the
 * two uniforms it sends to the generator_teletext program.
 */
package com.bravotec.paplib.filter.generator

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.math.tan

class TeletextGL : ImageGeomTransformGL() {
    /**
     * Returns the class-wide uid, set once in the companion init block, whatever args holds.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return TeletextGL.uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Inverted scale: regularity 100 sends 0, and the default 0 sends 100.
        val variability: Float = 100.0f - getFloat("regularity", args, 0f)
        // Uses the same cotangent mapping as the sine-wave generator: a perspective of 0.5 radians
        // sends about 1.83, and 0 sends a very large value.
        val angle = Math.PI / 2 - getFloat("perspective", args, 0f).toDouble()
        program.add("u_Variability", 21, variability)
        program.add("u_Perspective", 21, tan(angle).toFloat())
    }

    override fun getProgramFileName(): String {
        return "generator_teletext"
    }

    override fun getName(): String {
        return "teletext_gl"
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val f = TeletextGL()
        copyChildren(f)
        return f
    }

    companion object {
        val TAG: String = TeletextGL::class.java.toString()

        fun create(regularity: Float): Filter {
            val f = TeletextGL()
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_scale", 1f)
            f.setArg("model_angle", 0f)
            f.setArg("aspect_ratio", 1f) // assume 1:1
            f.setArg("posterize_cout", 256f)
            f.setArg("regularity", regularity)
            f.setArg("perspective", 0f)
            return f
        }

        /**
         * Starts at 0 and is replaced by a generated uid in the init block below, before any
         * getProgramUid call can read it through the companion.
         */
        internal var uid = 0L

        init {
            uid = GLUtilities.generateUid()
        }
    }
}
