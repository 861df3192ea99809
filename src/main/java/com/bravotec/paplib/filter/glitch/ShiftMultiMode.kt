/*
 * Configures the glitch_shift_multimode shader filter. create stores intensity, scatter, mode and
 * a caller-chosen model scale. completeProgram turns three of those args into float uniforms. It
 * turns off texture mirroring and, unlike the other glitch filters here, does not override
 * doInverseModelTransform.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class ShiftMultiMode: ImageGeomTransformGL() {
    override fun getName() = "glitch_shift_multimode"

    override fun getProgramFileName() = "glitch_shift_multimode"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Mode", 21, Filter.getFloat("mode", args, 0f))
        program.add("u_Scatter", 21, Filter.getFloat("scatter", args, 0f))
        // u_Count is not read from args: it is always the integer 12, added under code 10 rather
        // than the 21 used for the float values above.
        program.add("u_Count", 10, 12)
    }

    override fun mirrorTexture() = false

    override fun copy(): Filter {
        val result = ShiftMultiMode()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = ShiftMultiMode::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, scale: Float): Filter {
            val result = ShiftMultiMode()
            result.setArg("source", source)
            result.setArg("intensity", 100f)
            result.setArg("scatter", 0f)
            result.setArg("mode", 100f)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", scale)
            result.setArg("model_angle", 0f)
            return result
        }
    }
}
