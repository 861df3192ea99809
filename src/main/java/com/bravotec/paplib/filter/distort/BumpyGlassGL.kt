/*
 * Exposes the bumpy-glass shader as a filter. completeProgram adds only the intensity uniform; the
 * model_* args set by create describe the bump grid and are not read in this class.
 * supplyInverseModelTransform returns true, so the inverse of that transform is requested as well.
 * Every instance returns one shared uid, and copy carries the args across through copyChildren.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * The picture seen through glass pressed with a grid of round bumps ("distort_bumpyglass"). The
 * model transform takes the picture into the bump grid, so model_scale is the number of bumps per
 * picture unit; its inverse takes the refracted position back.
 */
class BumpyGlassGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // getDefaultIntensity() supplies the value when no intensity arg is present.
        program.add("u_Intensity", 21, getFloat("intensity", args, getDefaultIntensity()))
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
        val ret = BumpyGlassGL()
        copyChildren(ret)
        return ret
    }

    /**
     * Both flags are constant true, whatever the args.
     */
    override fun isIntensityBlendable() = true
    override fun supplyInverseModelTransform() = true

    companion object {
        val TAG = BumpyGlassGL::class.java.toString()

        const val NAME = "bumpy_glass_gl"
        /**
         * Created once, when the companion object is first initialised, and shared by all
         * instances.
         */
        internal var uid = GLUtilities.generateUid()

        private const val PROGRAM_NAME = "distort_bumpyglass"

        @JvmStatic
        fun create(source: Filter?, intensity: Float, scale: Float): Filter {
            val out = BumpyGlassGL()
            out.setArg("source", source)
            out.setArg("intensity", intensity)
            out.setArg("model_x", 0f)
            out.setArg("model_y", 0f)
            out.setArg("model_angle", 0f)
            out.setArg("model_scale", scale)
            return out
        }
    }
}
