/*
 * Configures a multi-point distortion drawn by the shared GL geometry-transform machinery from the
 * distort_multi shader. create stores the source, count, model placement and intensity, and zeroes
 * the seed and variability before calling initLocusFields. completeProgram then passes intensity,
 * count, seed and variability to the program unchanged as float uniforms. The class also answers
 * true to supplyInverseModelTransform and isIntensityBlendable.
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

class MultiDistort : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    /**
     * Every instance returns the companion uid, whatever the arguments.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram
                                 , args: HashMap<String, Value>
                                 , outWidth: Float
                                 , outHeight: Float
                                 , evalContext: EvalContext) {
        val intensity = getFloat("intensity", args, defaultIntensity)
        // count is read as a float and defaults to 20 when the argument is absent.
        val count = getFloat("count", args, 20.0f)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Count", 21, count)
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        program.add("u_Variability", 21, getFloat("variability", args, 0f))
    }

    override fun getName(): String {
        return "distort_multi"
    }

    override fun copy(): Filter {
        val copy = MultiDistort()
        copyChildren(copy)
        return copy
    }

    override fun getProgramFileName(): String {
        return "distort_multi"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = MultiDistort::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float, count: Float, intensity: Float): Filter {
            val filter = MultiDistort()
            filter.setArg("source", source)
            // count is stored as a plain float, while placement and intensity are wrapped in
            // Constant.
            filter.setArg("count", count)
            filter.setArg("model_scale", Constant(scale))
            filter.setArg("model_x", Constant(tx))
            filter.setArg("model_y", Constant(ty))
            filter.setArg("intensity", Constant(intensity))
            filter.setArg("random_seed", 0.0f)
            filter.setArg("variability", 0.0f)
            // This call runs last, after every argument above is in the map.
            filter.initLocusFields()
            return filter
        }
    }
}
