/*
 * Sets up one GPU distortion pass. completeProgram reads the evaluated args and uploads them as
 * shader uniforms: count, intensity and mirror go to u_Count, u_Intensity and u_Mirror. The source
 * bitmap's proportions and the tex_ args feed a fit transform, except tex_x, which goes to
 * u_Phase. create builds a ready filter from plain numbers. Every instance reports the same
 * program id, and copy carries the args over through copyChildren.
 */
package com.bravotec.paplib.filter.polar

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * GPU distortion filter for the distort_spiral1 shader: the picture laid along the arms of a
 * logarithmic spiral, count arms, intensity setting how tight they wind.
 */
class Spiral1GL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean = true

    /**
     * The same class-wide id for every instance and args, so all Spiral1GL filters share one
     * compiled program.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun copy(): Filter {
        return Spiral1GL().also { copyChildren(it) }
    }

    override fun getProgramFileName(): String {
        return "distort_spiral1"
    }

    override fun getName(): String {
        return "spiral1_gl"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing count arg gives 0, and a missing intensity falls back to
        // getDefaultIntensity().
        val count = Filter.getFloat("count", args, 0.0f)
        val scale = Filter.getFloat("intensity", args, getDefaultIntensity())
        // uploaded as an int, 1 or 0, like u_Mirror in the other spiral filters
        val mirror = if (Filter.getBoolean("mirror", args, false)) 1 else 0

        // 21 and 10 are the codes UniformType names uniform1f and uniform1i, so count and
        // intensity are uploaded as floats and the mirror flag as an int.
        program.add("u_Count", 21, count)
        program.add("u_Intensity", 21, scale)
        program.add("u_Mirror", 10, mirror)

        // The source bitmap is read only for its proportions; its pixels are not touched here.
        val tex0 = Filter.getBitmap("source", args)

        // For example, a 1200x800 source gives 1.5. The canvas ratio below is computed the same
        // way from the output size, and the fit transform matches the two.
        val tex0Factor = tex0.width / tex0.height.toFloat()
        val rotation = Filter.getFloat("tex_angle", args, 0.0f)
        val scaling = Filter.getFloat("tex_scale", args, 1.0f)
        val translateX = Filter.getFloat("tex_x", args, 0.0f)
        val translateY = Filter.getFloat("tex_y", args, 0.0f)
        val canvasFactor = outWidth / outHeight
        // The horizontal texture offset is passed to the shader as a phase instead of going into the transform
        program.add("u_Tex0Transform", 33, ImageTransformGL.getFitTransform(tex0Factor, canvasFactor, 0.0f, translateY, scaling, rotation).array)
        program.add("u_Phase", 21, translateX)
    }

    companion object {
        /**
         * Generated once when the class loads. Being an internal var, code in the same module can
         * replace it.
         */
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = Spiral1GL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, angle: Float, intensity: Float, count: Float, mirror: Boolean): Filter {
            val imageFilter = Spiral1GL()
            imageFilter.setArg("source", source)
            imageFilter.setArg("model_scale", Constant(scale))
            imageFilter.setArg("model_angle", angle)
            imageFilter.setArg("model_x", Constant(tx))
            imageFilter.setArg("model_y", Constant(ty))
            imageFilter.setArg("tex_scale", 1.0f)
            imageFilter.setArg("tex_angle", 0.0f)
            imageFilter.setArg("tex_x", 0.0f)
            imageFilter.setArg("tex_y", 0.0f)
            imageFilter.setArg("intensity", Constant(intensity))
            imageFilter.setArg("count", count)
            imageFilter.setArg("aspect_ratio", Constant(1f))
            imageFilter.setArg("mirror", mirror)
            return imageFilter
        }
    }
}
