/*
 * Implements a GL spiral distortion filter using the distort_spiral4 shader program, with one more
 * uniform than the sibling spiral filters: a shadows value. The create factories prepare the
 * argument map, and completeProgram reads it back into uniforms for the shader. Texture scale,
 * angle and vertical offset are merged into one fit transform built from the source and output
 * aspect ratios. The horizontal offset becomes a phase uniform instead. One program uid is shared
 * by all instances.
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

class Spiral4GL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean = true

    /**
     * Every instance returns the same companion uid, regardless of the args passed.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun copy(): Filter {
        return Spiral4GL().also { copyChildren(it) }
    }

    override fun getProgramFileName(): String {
        return "distort_spiral4"
    }

    override fun getName(): String {
        return "spiral4_gl"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    /**
     * Turns arguments into uniforms. distortion, count and shadows default to 0, intensity
     * defaults to defaultIntensity, and mirror is mapped to 1 or 0.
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

        // Source width over height in float, for example 1280x720 gives about 1.778. A zero height
        // produces Infinity or NaN.
        val tex0Factor = tex0.width / tex0.height.toFloat()
        val rotation = Filter.getFloat("tex_angle", args, 0.0f)
        val scaling = Filter.getFloat("tex_scale", args, 1.0f)
        val translateX = Filter.getFloat("tex_x", args, 0.0f)
        val translateY = Filter.getFloat("tex_y", args, 0.0f)

        // Output aspect ratio, for example 720x1280 gives 0.5625, used with tex0Factor by the fit
        // transform.
        val canvasFactor = outWidth / outHeight
        // The horizontal texture offset is passed to the shader as a phase instead of going into the transform
        program.add("u_Tex0Transform", 33, ImageTransformGL.getFitTransform(tex0Factor, canvasFactor, 0.0f, translateY, scaling, rotation).array)

        program.add("u_Phase", 21, translateX)
        // create never sets shadows, so a filter built there sends the 0 default here unless
        // shadows is set on the filter separately.
        program.add("u_Shadows", 21, Filter.getFloat("shadows", args, 0.0f))
    }

    companion object {
        /**
         * Generated once when the companion object loads and shared by all Spiral4GL instances.
         */
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = Spiral4GL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, count: Float, mirror: Boolean): Filter {
            val imageFilter = Spiral4GL()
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
            // Builds through the seven-argument create and only then sets model_angle. The order
            // matters because that create writes model_angle as 0.
            val imageFilter = create(source, tx, ty, scale, intensity, count, mirror)
            imageFilter.setArg("model_angle", angle)
            return imageFilter
        }
    }
}
