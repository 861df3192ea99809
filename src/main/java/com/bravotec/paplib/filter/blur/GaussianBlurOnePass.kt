/*
 * Wraps the blur_quasi_gaussian shader program as a single-pass blur filter on the
 * ImageGeomTransformGL base. Its factory sets only source and intensity, leaving the model
 * placement args unset, unlike the axial and directional factories. completeProgram binds
 * intensity as u_Intensity, using 0 when the arg is absent, and every instance shares one
 * companion uid.
 */
package com.bravotec.paplib.filter.blur

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class GaussianBlurOnePass : ImageGeomTransformGL() {

    /**
     * GaussianBlurOnePass2 reports this same name while running a different program file, so the
     * name alone does not tell which program runs.
     */
    override fun getName(): String = "quasi_gaussian_blur_1pass"

    override fun getProgramFileName(): String = "blur_quasi_gaussian"

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = GaussianBlurOnePass()
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // 21: float uniform
        program.add("u_Intensity", 21,
                Filter.getFloat("intensity", args, 0f))
    }

    companion object {
        /**
         * Shared by every instance, so copies made by copy() report the same program uid.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GaussianBlurOnePass::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val ret = GaussianBlurOnePass()
            ret.setArg("source", source)
            ret.setArg("intensity", intensity)
            return ret
        }
    }
}
