/*
 * Configures a rectangle-break glitch placed by model scale and translation. create stores the
 * color and model args and calls initLocusFields, and completeProgram pushes a single vec4 color
 * uniform. The filter asks the base class both to supply and to apply the inverse model transform,
 * and it turns texture mirroring off.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color

import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class BreakRect : ImageGeomTransformGL() {
    override fun getProgramFileName(): String = "glitch_break_rect"

    override fun getName(): String = "glitch_break_rect"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun supplyInverseModelTransform(): Boolean = true

    override fun mirrorTexture(): Boolean = false

    override fun doInverseModelTransform(): Boolean = true

    override fun copy(): Filter {
        val copy = BreakRect()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {

        // 24 = vec4 uniform
        program.add("u_Color", 24, colorToFloat4(getInt("color1", args, Color.TRANSPARENT)))
    }

    companion object {
        val TAG = BreakRect::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, scale: Float, tx: Float, ty: Float, color: Int = Color.TRANSPARENT): Filter {
            val filter = BreakRect()
            filter.setArg("source", source)
            filter.setArg("color1", color)
            filter.setArg("model_x", tx)
            filter.setArg("model_y", ty)
            filter.setArg("model_scale", scale)
            // The angle is fixed at 0, so callers can vary only scale and translation.
            filter.setArg("model_angle", 0f)
            filter.initLocusFields()
            return filter
        }
    }
}
