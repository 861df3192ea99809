/*
 * Fills a GPU shader program from a filter's named arguments: three float uniforms, an int count,
 * and an optional second bitmap bound on texture unit 1 with repeat wrapping and an aspect-fit
 * transform. The companion create builds an instance, stores the source, intensity, both phases
 * and the model and view arguments, then calls initLocusFields. completeProgram later reads those
 * arguments back to set the uniform values for a render.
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

class Compression1D : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean = true

    override fun doInverseModelTransform() = true

    override fun getProgramFileName(): String = "glitch_compression1d"

    override fun getName(): String = "glitch_compression1d"

    /**
     * Builds a fresh instance and lets copyChildren fill it; the class holds no fields of its own.
     */
    override fun copy(): Filter {
        val result = Compression1D()
        copyChildren(result)
        return result
    }

    /**
     * Returns the same uid for every args map, so all argument sets share one program identity;
     * uid is drawn once per class from GLUtilities.generateUid.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun mirrorTexture() = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
        program.add("u_Phase2", 21, Filter.getFloat("phase2", args, 0f))
        // create never sets count, so u_Count falls back to 4 unless a caller adds it.
        program.add("u_Count", 10, Filter.getInt("count", args, 4))
        val tex: Bitmap? = Filter.getBitmap("source2", args, null)
        if (tex != null) {
            // Example: a 1000x500 source2 gives texRatio 2.0, which is fitted against the output
            // ratio, say 1.0 for an 800x800 output, with the fixed arguments 0, 0, 1, 0.
            val texRatio: Float = tex.width.toFloat() / tex.height.toFloat()
            val transform = ImageTransformGL.getFitTransform(texRatio, outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTextureRepeat(1, tex, transform.array)
        } else {
            // With no source2 the transform uniform is still set, to an all-zero 3x3 matrix, so it
            // has a value on both paths.
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
    }

    companion object {
        val TAG: String = Compression1D::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, angle: Float, angle2: Float, scale: Float): Filter {
            val filter = Compression1D()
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
