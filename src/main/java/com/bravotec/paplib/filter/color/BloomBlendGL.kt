/*
 * Blends a second image into the source with a geometric GL program, passing four tuning floats
 * and the second image as an extra texture. create sets intensity from its parameter, sets
 * normalize, gamma, hardness and model angle to 0, and stores both sources. completeProgram reads
 * those arguments as uniforms and fits source2's bitmap to the output's aspect ratio.
 * doInverseModelTransform returns true.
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

import kotlin.jvm.JvmStatic

class BloomBlendGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0f))
        // The "hardness" argument feeds the u_Range uniform, so the argument name and the uniform
        // name differ.
        program.add("u_Range", 21, getFloat("hardness", args, 0f))
        program.add("u_Normalize", 21, getFloat("normalize", args, 0f))

        // When "source2" yields no bitmap, no texture is added and only the four uniforms are set.
        val backImage: Bitmap? = getBitmap("source2", args, null)
        if (backImage != null) {
            // A 1600×900 image gives an aspect of about 1.78, which getFitTransform compares with
            // outWidth / outHeight to place the image in the output.
            val aspect = backImage.width.toFloat() / backImage.height.toFloat()

            // Bound to texture slot 1, with the fit transform passed as a plain array.
            program.addTexture(1, backImage,
                    ImageTransformGL.getFitTransform(aspect, outWidth / outHeight, 0f, 0f, 1f, 0f).getArray())
        }
    }

    override fun copy(): Filter {
        val result = BloomBlendGL()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    /**
     * Always true for this filter.
     */
    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName() = "bloom_blend_gl"
    override fun getProgramFileName() = "combine_blend_bloom"
    override fun isIntensityBlendable() = true

    companion object {

        @JvmStatic
        fun create(source: Filter, source2: Filter, intensity: Float): Filter {
            val filter = BloomBlendGL()
            filter.setArg("source", source)
            filter.setArg("source2", source2)
            filter.setArg("intensity", intensity)
            filter.setArg("normalize", 0f)
            filter.setArg("gamma", 0f)
            filter.setArg("hardness", 0f)
            filter.setArg("model_angle", 0f)
            return filter
        }

        internal var uid = GLUtilities.generateUid()
        val TAG = BloomBlendGL::class.java.toString()
    }
}
