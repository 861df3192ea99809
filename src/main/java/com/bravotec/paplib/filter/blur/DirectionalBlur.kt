/*
 * Configures a directional blur filter that runs the blur_directional shader program through the
 * ImageGeomTransformGL base, with intensity as its only shader parameter. The create factory
 * stores the source, a model placement at the origin with scale 1 and angle 0, and the caller's
 * intensity. completeProgram reads intensity back from args, defaulting to 0, and binds it as
 * u_Intensity. All instances share one program uid held in the companion object.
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

class DirectionalBlur : ImageGeomTransformGL() {
    override fun copy(): Filter {
        val ret = DirectionalBlur()
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid
    override fun getName(): String = "blur_directional_gl"
    override fun getProgramFileName(): String = "blur_directional"
    override fun isIntensityBlendable(): Boolean = true

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // 21: float uniform
        program.add("u_Intensity", 21,
                Filter.getFloat("intensity", args, 0f))
    }

    companion object {
        /**
         * Created once for the class; getProgramUid returns it whatever args are passed.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = DirectionalBlur::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val ret = DirectionalBlur()
            ret.setArg("source", source)
            ret.setArg("model_x", 0f)
            ret.setArg("model_y", 0f)
            ret.setArg("model_scale", 1f)
            // Unlike the AxialBlur factory, this one also sets model_angle explicitly, to 0.
            ret.setArg("model_angle", 0f)
            ret.setArg("intensity", intensity)
            return ret
        }
    }
}
