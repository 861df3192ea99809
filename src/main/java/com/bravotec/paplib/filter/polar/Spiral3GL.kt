/*
 * Defines a GL spiral distortion filter backed by the distort_spiral3 shader program. A create
 * factory fills the argument map, and completeProgram turns those arguments into uniforms when the
 * program is prepared. It differs from the dampening variant in sending a distortion value. The
 * source bitmap's aspect ratio and the output size feed a texture fit transform, while the
 * horizontal texture offset goes to the shader separately as a phase. All instances report the
 * same program uid.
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

class Spiral3GL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean = true

    /**
     * Returns the shared companion uid without looking at args, so instances with different
     * arguments still share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun copy(): Filter {
        return Spiral3GL().also { copyChildren(it) }
    }

    override fun getProgramFileName(): String {
        return "distort_spiral3"
    }

    override fun getName(): String {
        return "spiral3_gl"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    /**
     * Converts arguments to uniforms. distortion and count default to 0, intensity defaults to
     * defaultIntensity, and mirror is sent as 1 when true and 0 otherwise.
     */
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val dist = Filter.getFloat("distortion", args, 0.0f)
        val count = Filter.getFloat("count", args, 0.0f)
        val scale = Filter.getFloat("intensity", args, defaultIntensity)
        val mirror = if (Filter.getBoolean("mirror", args, false)) 1 else 0

        program.add("u_Distortion", 21, dist)
        program.add("u_Count", 21, count)
        program.add("u_Intensity", 21, scale)
        program.add("u_Mirror", 10, mirror)

        val tex0 = Filter.getBitmap("source", args)

        // Integer width divided by float height, for example 1000x500 gives 2.0. A zero height
        // yields Infinity or NaN rather than throwing.
        val tex0Factor = tex0.width / tex0.height.toFloat()
        val rotation = Filter.getFloat("tex_angle", args, 0.0f)
        val scaling = Filter.getFloat("tex_scale", args, 1.0f)
        val translateX = Filter.getFloat("tex_x", args, 0.0f)
        val translateY = Filter.getFloat("tex_y", args, 0.0f)

        // For example, an 800x800 output gives 1.0. Together with tex0Factor this lets the fit
        // transform account for the source and canvas shapes.
        val canvasFactor = outWidth / outHeight
        // The horizontal texture offset is passed to the shader as a phase instead of going into the transform
        program.add("u_Tex0Transform", 33, ImageTransformGL.getFitTransform(tex0Factor, canvasFactor, 0.0f, translateY, scaling, rotation).array)

        program.add("u_Phase", 21, translateX)
    }

    companion object {
        /**
         * Generated once for the class and returned by every instance's getProgramUid.
         */
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = Spiral3GL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, count: Float, mirror: Boolean): Filter {
            val imageFilter = Spiral3GL()
            imageFilter.setArg("source", source)
            imageFilter.setArg("model_scale", Constant(scale))
            imageFilter.setArg("model_angle", 0.0f)
            imageFilter.setArg("model_x", Constant(tx))
            imageFilter.setArg("model_y", Constant(ty))
            imageFilter.setArg("tex_scale", 1.0f)
            imageFilter.setArg("tex_angle", 0.0f)
            imageFilter.setArg("tex_x", 0.0f)
            imageFilter.setArg("tex_y", 0.0f)
            imageFilter.setArg("intensity", Constant(intensity))
            imageFilter.setArg("count", count)
            imageFilter.setArg("distortion", Constant(0f))
            imageFilter.setArg("aspect_ratio", Constant(1f))
            imageFilter.setArg("mirror", mirror)
            return imageFilter
        }

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, angle: Float, intensity: Float, count: Float, mirror: Boolean): Filter {
            // Reuses the base create and then replaces the model_angle of 0 that it set. The call
            // must come before setArg, or the angle would be reset.
            val imageFilter = create(source, tx, ty, scale, intensity, count, mirror)
            imageFilter.setArg("model_angle", angle)
            return imageFilter
        }
    }
}
