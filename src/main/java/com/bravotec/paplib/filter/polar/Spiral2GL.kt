/*
 * Builds a GL spiral distortion filter that draws with the distort_spiral2 shader program. The
 * companion's create factories fill the filter's argument map, and completeProgram later reads
 * those arguments back and adds them to the shader program as uniforms. Model offset, scale and
 * angle stay in the model_* arguments for the ImageGeomTransformGL base class. The tex_* arguments
 * are combined here into one texture fit transform plus a separate phase value. Every instance
 * shares one program uid, generated once when the companion object is initialized.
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

class Spiral2GL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean = true

    /**
     * Ignores args and returns the companion uid, so every Spiral2GL instance reports the same
     * program id whatever its arguments.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun copy(): Filter {
        return Spiral2GL().also { copyChildren(it) }
    }

    override fun getProgramFileName(): String {
        return "distort_spiral2"
    }

    override fun getName(): String {
        return "spiral2_gl"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    /**
     * Reads each argument and adds it as a uniform, with dampening and count defaulting to 0 and
     * intensity to defaultIntensity. The boolean mirror is turned into 1 or 0 before it is added.
     */
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val dampening = Filter.getFloat("dampening", args, 0.0f)
        val count = Filter.getFloat("count", args, 0.0f)
        val scale = Filter.getFloat("intensity", args, defaultIntensity)
        val mirror = if (Filter.getBoolean("mirror", args, false)) 1 else 0

        program.add("u_Dampening", 21, dampening)
        program.add("u_Count", 21, count)
        program.add("u_Intensity", 21, scale)
        program.add("u_Mirror", 10, mirror)

        val tex0 = Filter.getBitmap("source", args)

        // Source aspect ratio as a float, for example 1920x1080 gives about 1.778. A zero height
        // gives Infinity or NaN by float division rather than an exception.
        val tex0Factor = tex0.width / tex0.height.toFloat()
        val rotation = Filter.getFloat("tex_angle", args, 0.0f)
        val scaling = Filter.getFloat("tex_scale", args, 1.0f)
        val translateX = Filter.getFloat("tex_x", args, 0.0f)
        val translateY = Filter.getFloat("tex_y", args, 0.0f)
        // Output aspect ratio, for example 1080x1920 gives 0.5625. It is passed with tex0Factor so
        // the fit transform can match the source shape to the canvas.
        val canvasFactor = outWidth / outHeight
        // The horizontal texture offset is passed to the shader as a phase instead of going into the transform
        program.add("u_Tex0Transform", 33, ImageTransformGL.getFitTransform(tex0Factor, canvasFactor, 0.0f, translateY, scaling, rotation).array)
        program.add("u_Phase", 21, translateX)
    }

    companion object {
        /**
         * Set once when the companion is initialized and shared by all instances through
         * getProgramUid.
         */
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = Spiral2GL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float, count: Float, mirror: Boolean): Filter {
            val imageFilter = Spiral2GL()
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
            imageFilter.setArg("dampening", Constant(0f))
            imageFilter.setArg("aspect_ratio", Constant(1f))
            imageFilter.setArg("mirror", mirror)
            return imageFilter
        }

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, angle: Float, intensity: Float, count: Float, mirror: Boolean): Filter {
            // Delegates to the seven-argument create, which sets model_angle to 0, and then
            // overwrites it with angle. Reversing these two steps would lose the angle.
            val imageFilter = create(source, tx, ty, scale, intensity, count, mirror)
            imageFilter.setArg("model_angle", angle)
            return imageFilter
        }
    }
}
