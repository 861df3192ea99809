/*
 * Sets up the Voronoi bubbles shader for source, optionally binding a second image, source2, as an
 * extra texture. The five-argument create stores the core arguments, and the seven-argument one
 * builds on it by adding source2, perturbation and count. completeProgram reads the arguments back
 * with per-key defaults, uploads them as float uniforms, and binds the source2 bitmap through a
 * fit transform when one is available.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class DropsGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Defaults apply only when a key is absent: distortion 50, radius 1, radius variability 0,
        // regularity 100 and perturbation 0.
        val distortion = getFloat(DISTORTION_KEY, args, DISTORTION_DEFAULT)
        val radius = getFloat(RADIUS_KEY, args, RADIUS_DEFAULT)
        val radiusVariability = getFloat(RADIUS_VARIABILITY_KEY, args, RADIUS_VARIABILITY_DEFAULT)
        val regularity = getFloat(REGULARITY_KEY, args, 100f)
        // Unless variability is given, it is 100 minus regularity. Neither create sets it, so
        // regularity 70 gives variability 30.
        val variability = getFloat("variability", args, 100f - regularity)
        val perturbation = getFloat("perturbation", args, 0f)

        // 21 is the uniform type code used for float uniforms
        program.add("u_RadiusVariability", 21, radiusVariability)
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_Radius", 21, radius)

        program.add("u_Seed", 21, getFloat(RANDOM_SEED_KEY, args, RANDOM_SEED_DEFAULT))

        // The five-argument create leaves source2 unset, so this branch then relies on the null
        // default passed here.
        val bmp = getBitmap("source2", args, null)
        bmp?.let {
            // Aspect is bitmap width over height, so a 300 by 150 background gives 2.
            // getFitTransform gets it together with the output's own ratio.
            val aspect = it.width.toFloat() / it.height
            val transform = ImageTransformGL.getFitTransform(aspect, outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTexture(1, it, transform.array)
        }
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

    override fun copy(): Filter {
        val ret = DropsGL()
        copyChildren(ret)
        return ret
    }

    override fun isIntensityBlendable() = true
    override fun supplyInverseModelTransform() = true

    companion object {
        val TAG = DropsGL::class.java.toString()

        const val NAME = "drops_gl"
        internal var uid = GLUtilities.generateUid()

        private const val PROGRAM_NAME = "distort_voronoi_bubbles"

        private const val DISTORTION_KEY = "distortion"
        private const val DISTORTION_DEFAULT = 50.0f
        private const val RADIUS_KEY = "radius"
        private const val RADIUS_DEFAULT = 1.0f
        private const val RADIUS_VARIABILITY_KEY = "radius_variability"
        private const val RADIUS_VARIABILITY_DEFAULT = 0f
        private const val REGULARITY_KEY = "regularity"

        private const val RANDOM_SEED_KEY = "random_seed"
        private const val RANDOM_SEED_DEFAULT = 0.0f

        @JvmStatic
        fun create(source: Filter, background: Filter, regularity: Float, distortion: Float, radius: Float, scale: Float, perturbation: Float): Filter {
            val out = create(source, regularity, distortion, radius, scale)
            out.setArg("source2", background)
            out.setArg("perturbation", perturbation)
            // count is stored but not read by completeProgram.
            out.setArg("count", 3)
            return out
        }

        @JvmStatic fun create(source: Filter, regularity: Float, distortion: Float, radius: Float, scale: Float): Filter {
            val out = DropsGL()
            out.setArg("source", source)
            out.setArg("regularity", regularity)
            out.setArg("distortion", distortion)
            out.setArg("radius", radius)
            out.setArg("radius_variability", 0f)
            // The model position starts at 1000, 1000 rather than at 0 as in the other create
            // helpers here.
            out.setArg("model_x", 1000f)
            out.setArg("model_y", 1000f)
            out.setArg("model_angle", 0f)
            out.setArg("model_scale", scale)
            // random_seed matches RANDOM_SEED_DEFAULT, so every filter made here uploads seed 0
            // unless the argument is changed later.
            out.setArg("random_seed", 0f)
            return out
        }
    }
}
