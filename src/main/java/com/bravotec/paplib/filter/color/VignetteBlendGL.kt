/*
 * Configures a vignette blend GL program that takes a main source and an optional second image.
 * create records the strengths and a model placement. completeProgram turns the strengths into
 * uniforms and, when a second bitmap is available, binds it as texture 1 with a transform that
 * fits its aspect ratio to the output. As in the sibling filters, all instances share one program
 * id.
 */
package com.bravotec.paplib.filter.color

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

class VignetteBlendGL : ImageGeomTransformGL() {
    override fun getProgramFileName(): String {
            return "combine_blend_vignette"
        }

    override fun getName(): String = "vignette_blend_gl"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    public override fun doInverseModelTransform(): Boolean {
        return true
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    public override fun copy(): Filter {
        var copy: Filter = VignetteBlendGL()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // All three strengths default to 0.0f when their key is absent from args.
        val intensity = getFloat("intensity", args, 0.0f)
        val hardness = getFloat("hardness", args, 0.0f)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Hardness", 21, hardness)
        program.add(
            "u_Vignetting",
            21,
            getFloat("vignetting", args, 0.0f)
        )
        // create stores the second input as a Filter under "source2", but it is read here as a
        // bitmap. When none is available, no texture is added for unit 1 and only the uniforms are
        // set.
        val additive: Bitmap? = getBitmap("source2", args, null)
        if (additive != null) {
            // Ratios are width over height: a 400x200 bitmap gives 2.0 and a 1080x1920 output
            // gives 0.5625. getFitTransform receives both with zero offset, unit scale and no
            // rotation.
            val srcAspectRatio = additive.width.toFloat() / additive.height.toFloat()
            val dstAspectRatio = outWidth / outHeight
            val x = 0.0f
            val y = 0.0f
            val scale = 1.0f
            val angle = 0.0f
            program.addTexture(
                1,
                additive,
                ImageTransformGL.Companion.getFitTransform(
                    srcAspectRatio,
                    dstAspectRatio,
                    x,
                    y,
                    scale,
                    angle
                ).array
            )
        }
    }

    companion object {
        val TAG: String = VignetteBlendGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()
        @JvmStatic
        fun create(
            source: Filter?,
            source2: Filter?,
            intensity: Float,
            vignetting: Float,
            hardness: Float,
            scale: Float
        ): Filter {
            val filter = VignetteBlendGL()
            filter.setArg("source", source)
            filter.setArg("source2", source2)
            filter.setArg("intensity", intensity)
            filter.setArg("vignetting", vignetting)
            filter.setArg("hardness", hardness)
            // Only the model scale comes from the caller; offset and angle are pinned to zero.
            // This class's completeProgram reads none of the model_* keys.
            filter.setArg("model_x", 0.0f)
            filter.setArg("model_y", 0.0f)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0.0f)
            return filter
        }
    }
}
