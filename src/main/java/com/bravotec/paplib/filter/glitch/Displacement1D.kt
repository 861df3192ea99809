/*
 * Reads the same argument names with the same defaults as Compression1D, but loads its own program
 * file and carries its own uid. completeProgram sets intensity, phase, phase2 and count. It then
 * either binds source2 on texture unit 1 with an aspect-fit transform or, when source2 is absent,
 * sets an all-zero 3x3 transform. create stores the source, intensity, both phases and the model
 * and view arguments, then calls initLocusFields.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Bitmap
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class Displacement1D : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean = true

    override fun doInverseModelTransform() = true

    override fun getProgramFileName(): String = "glitch_displacement1d"

    override fun getName(): String = "glitch_displacement1d"

    override fun copy(): Filter {
        val result = Displacement1D()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    /**
     * Returns false, while completeProgram binds source2 with addTextureRepeat.
     */
    override fun mirrorTexture() = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
        program.add("u_Phase2", 21, Filter.getFloat("phase2", args, 0f))
        // Defaults to 4 when missing, and create does not set count.
        program.add("u_Count", 10, Filter.getInt("count", args, 4))
        val tex: Bitmap? = Filter.getBitmap("source2", args, null)
        if (tex != null) {
            // Example: a 640x480 source2 gives texRatio 1.333, fitted against a 1080x1920 output
            // ratio of 0.5625 with the fixed arguments 0, 0, 1, 0.
            val texRatio: Float = tex.width.toFloat() / tex.height.toFloat()
            val transform = ImageTransformGL.getFitTransform(texRatio, outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTextureRepeat(1, tex, transform.array)
        } else {
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
    }

    companion object {
        val TAG: String = Displacement1D::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, angle: Float, angle2: Float, scale: Float): Filter {
            val filter = Displacement1D()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("phase", angle)
            filter.setArg("phase2", angle2)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("view_x", 0f)
            filter.setArg("view_y", 0f)
            filter.setArg("view_scale", 1f)
            filter.setArg("view_angle", 0f)
            filter.initLocusFields()
            return filter
        }
    }
}
