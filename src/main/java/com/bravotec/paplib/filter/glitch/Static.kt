/*
 * Builds a GL geometry-transform filter that renders the glitch_static shader over a source image,
 * placed by the translation and scale given to create. Create stores the defaults, and
 * completeProgram reads them back and loads them as uniforms.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

internal class Static : ImageGeomTransformGL() {

    companion object {
        val TAG = Static::class.java.toString()

        /**
         * Shared by every instance, since getProgramUid ignores its args.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, scale: Float, tx: Float, ty: Float): Filter {
            val filter = Static()
            filter.setArg("source", source)
            // init defaults
            filter.setArg("model_x", tx)
            filter.setArg("model_y", ty)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            filter.setArg("random_seed", 0f)
            // Regularity 0 makes completeProgram send a variability of 100.
            filter.setArg("regularity", 0f)
            filter.setArg("intensity", 50f)
            filter.setArg("thickness", 0f)
            filter.initLocusFields()
            return filter
        }
    }

    override fun getName(): String = "glitch_static"

    override fun isIntensityBlendable(): Boolean = true

    override fun mirrorTexture(): Boolean = false

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid
    override fun getProgramFileName(): String = "glitch_static"

    override fun copy(): Filter {
        val filter = Static()
        copyChildren(filter)
        return filter
    }

    override fun supplyInverseModelTransform(): Boolean = true

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        // Create never sets color1, so unless a caller adds it the uniform receives the fully
        // transparent colour argb(0, 0, 0, 0).
        program.add("u_Color", 24, colorToFloat4(Filter.getInt("color1", args, Color.argb(0, 0, 0, 0))))
        // Sends 100 minus regularity, so the create default of 0 yields 100, while a missing arg
        // yields 0.
        program.add("u_Variability", 21, 100 - Filter.getFloat("regularity", args, 100f))
        // Falls back to 100 when intensity is missing, though create stores 50.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 100f))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 0f))
    }
}
