/*
 * Defines a Perlin grain filter for the "texture_perlin_grain_sourced" shader that can also sample
 * a second image. completeProgram sends a sign-preserving squared intensity and a count as
 * uniforms. If a "source2" bitmap is present, it fits that bitmap to the output aspect ratio and
 * binds it as texture 1. create stores both sources, the intensity, the count and a zero-offset,
 * zero-angle model with the given scale.
 */
package com.bravotec.paplib.filter.texture

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class PerlinGrainSourcedGL : ImageGeomTransformGL() {

    override fun getName() = "perlin_grain_sourced_gl"

    override fun isIntensityBlendable() = true

    override fun copy(): Filter = PerlinGrainSourcedGL().also { copyChildren(it) }

    override fun getProgramFileName(): String {
        return "texture_perlin_grain_sourced"
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    // Uniform type codes: 21 = float, 10 = int
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        val intensity = getFloat("intensity", args, getDefaultIntensity())
        val count = getInt("count", args, 3)
        // signum restores the sign that squaring drops: intensity -10 gives -1, 10 gives 1, and 0
        // gives 0.
        program.add("u_Intensity", 21, Math.signum(intensity) * intensity * intensity * 0.01f)
        program.add("u_Count", 10, count)

        // add the second texture
        val bitmap2 = Filter.getBitmap("source2", args, null)
        bitmap2?.let {
            // Both ratios are width over height; for example, a 200x100 bitmap gives 2, and an
            // 800x800 output gives 1.
            val bitmapAspect = it.width.toFloat() / it.height.toFloat()
            val renderAspect = outWidth / outHeight
            // getFitTransform takes the bitmap's ratio and the render's ratio, and its array is
            // what the texture binding below receives.
            val imgTform = ImageTransformGL.getFitTransform(bitmapAspect, renderAspect, 0f, 0f, 1f, 0f)
            // The second image is bound at index 1 together with the fit transform's array.
            program.addTextureRepeatNN(1, it, imgTform.array)
        }
    }

    companion object {
        val TAG: String = PerlinGrainSourcedGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, source2: Filter, intensity: Float, scale: Float, count: Int): Filter {
            val filter = PerlinGrainSourcedGL()
            filter.setArg("source", source)
            // source2 is stored as a filter argument, and completeProgram reads it back as a
            // bitmap under the same key.
            filter.setArg("source2", source2)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            filter.setArg("count", count)
            return filter
        }

    }
}
