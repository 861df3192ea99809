/*
 * Configures a stripes distortion filter that draws with the program from the distort_stripes
 * file. completeProgram reads dampening, intensity and random_seed from the argument map and binds
 * them as the uniforms u_Dampening, u_Intensity and u_Seed. The companion generates one uid when
 * the class loads, and every instance reports that same uid. The create factory returns an
 * instance with its source, view and model placement preset and its effect values at zero.
 */
package com.bravotec.paplib.filter.shapes

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class StripesGL : ImageGeomTransformGL() {

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {

        val dampening = getFloat("dampening", args, 0.0f)
        val intensity = getFloat("intensity", args, defaultIntensity)

        // All three uniforms are added with the same code 21. Dampening falls back to 0 when
        // absent, and intensity falls back to defaultIntensity.
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)

        // Add a seed
        val seed = getFloat("random_seed", args, defaultIntensity)
        // When random_seed is absent, the seed takes the defaultIntensity fallback. Instances
        // built by create() carry 0.
        program.add("u_Seed", 21, seed)
    }

    override fun copy(): Filter {
        val res = StripesGL()
        copyChildren(res)
        return res
    }

    /**
     * Ignores args and returns the class-wide uid, so every StripesGL shares one program id
     * whatever its settings.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName() = "stripes_gl"

    override fun getProgramFileName() = "distort_stripes"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG: String = StripesGL::class.java.toString()

        internal var uid: Long = GLUtilities.generateUid()

        /**
         * Places the view at tx, ty with no rotation and unit scale, and the model at the origin
         * with modelScale. Intensity, dampening and seed all start at zero, with intensity and
         * dampening wrapped in Constant while the other values are plain floats.
         */
        fun create(source: Filter, modelScale: Float, tx: Float, ty: Float): Filter {
            val gl = StripesGL()
            gl.setArg("source", source)
            gl.setArg("view_x", tx)
            gl.setArg("view_y", ty)
            gl.setArg("view_angle", 0.0f)
            gl.setArg("view_scale", 1.0f)
            gl.setArg("model_x", 0.0f)
            gl.setArg("model_y", 0.0f)
            gl.setArg("model_angle", 0.0f)
            gl.setArg("model_scale", modelScale)
            gl.setArg("random_seed", 0.0f)
            gl.setArg("intensity", Constant(0.0f))
            gl.setArg("dampening", Constant(0.0f))
            return gl
        }
    }
}
