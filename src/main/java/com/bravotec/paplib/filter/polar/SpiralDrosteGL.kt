/*
 * Sets up a GL Droste-style spiral distortion that draws with the distort_spiral_droste shader
 * program. A create factory stores the source and parameters in the argument map. completeProgram
 * reads them back and adds distortion, count, intensity, mirror, a texture fit transform and a
 * phase as uniforms. Model placement is left to the ImageGeomTransformGL base through the model_*
 * arguments. Every instance reports a single shared program uid.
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

class SpiralDrosteGL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean = true

    /**
     * Returns the companion uid for any args, so all SpiralDrosteGL instances share one program
     * id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun copy(): Filter {
        return SpiralDrosteGL().also { copyChildren(it) }
    }

    override fun getProgramFileName(): String {
        return "distort_spiral_droste"
    }

    override fun getName(): String {
        return "spiral_droste_gl"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    /**
     * Adds the parameter uniforms first, with distortion and count defaulting to 0 and intensity
     * to defaultIntensity. mirror is sent as 1 or 0.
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

        // Float aspect ratio of the source, for example 600x400 gives 1.5. A zero height gives
        // Infinity or NaN by float division.
        val tex0Factor = tex0.width / tex0.height.toFloat()
        val rotation = Filter.getFloat("tex_angle", args, 0.0f)
        val scaling = Filter.getFloat("tex_scale", args, 1.0f)
        val translateX = Filter.getFloat("tex_x", args, 0.0f)
        val translateY = Filter.getFloat("tex_y", args, 0.0f)

        // Canvas aspect ratio, for example 400x600 gives about 0.667. The fit transform uses it
        // with tex0Factor to relate the two shapes.
        val canvasFactor = outWidth / outHeight
        // The horizontal texture offset is passed to the shader as a phase instead of going into the transform
        program.add("u_Tex0Transform", 33, ImageTransformGL.getFitTransform(tex0Factor, canvasFactor, 0.0f, translateY, scaling, rotation).array)

        program.add("u_Phase", 21, translateX)
    }

    companion object {
        /**
         * Generated once per class and shared by every instance through getProgramUid.
         */
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = SpiralDrosteGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, count: Float, mirror: Boolean): Filter {
            val imageFilter = SpiralDrosteGL()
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
            // Calls the base create first, then overrides the model_angle of 0 that it wrote.
            // Swapping the two steps would discard angle.
            val imageFilter = create(source, tx, ty, scale, intensity, count, mirror)
            imageFilter.setArg("model_angle", angle)
            return imageFilter
        }
    }
}
