/*
 * Sets up a GL geometric-transform filter that runs the "fractal_iterated_scaling" program. Its
 * only extra uniform is the repeat count. create stores the source with a caller-chosen model
 * translation and scale and a neutral view. completeProgram later reads count back from the
 * evaluated arguments.
 */
package com.bravotec.paplib.filter.fractal

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class IteratedScaling : ImageGeomTransformGL() {
    override fun getProgramFileName(): String = "fractal_iterated_scaling"

    override fun getProgramUid(args: HashMap<String, Value>): Long = Companion.uid

    override fun copy(): Filter {
        val iterated = IteratedScaling()
        copyChildren(iterated)
        return iterated
    }

    override fun getName(): String = "fractal_iterated_scaling"

    override fun isIntensityBlendable(): Boolean = true

    override fun mirrorTexture(): Boolean = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // count is read as a Float here, unlike the integer counts of the other fractal filters. A
        // fractional value such as 2.5 therefore reaches the program unchanged, and no clamping is
        // applied.
        program.add("u_Count", 21,
                getFloat("count", args, 1f))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = IteratedScaling::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, count: Float): Filter {
            val iterated = IteratedScaling()
            iterated.setArg("source", source)
            iterated.setArg("model_x", tx)
            iterated.setArg("model_y", ty)
            iterated.setArg("model_scale", scale)
            iterated.setArg("model_angle", 0f)

            iterated.setArg("view_x", 0f)
            iterated.setArg("view_y", 0f)
            iterated.setArg("view_scale", 1f)
            iterated.setArg("view_angle", 0f)

            iterated.setArg("count", count)

            return iterated
        }
    }
}
