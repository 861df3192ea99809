/*
 * Configures a gradient generator filter that is rendered by the GLSL program
 * generator_gradient_from_source and holds another Filter as its source argument. create stores
 * that source along with model and view transform values and color settings. completeProgram later
 * reads the color, posterize, variability, hue and distortion keys from the argument map and sends
 * them as one vec4 and four float uniforms. The source and transform keys are not read by
 * completeProgram in this class, and all instances share one program uid.
 */
package com.bravotec.paplib.filter.generator

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class GradientFromSourceGL : ImageGeomTransformGL() {

    companion object {
        internal var uid :Long = GLUtilities.generateUid()
        val TAG = GradientFromSourceGL::class.java.toString()

        /**
         * Create custom filter
         */
        @JvmStatic
        fun create(source: Filter, angle: Float, scale: Float): Filter {
            // create sets color_variability to 100, while completeProgram falls back to 0 when the
            // key is absent. An instance built without create therefore sends 0 unless the key is
            // set.
            return GradientFromSourceGL().apply {
                setArg("source", source)
                setArg("color_variability", 100.0f)
                setArg("distortion", 0.0f)
                // Position
                setArg("model_x", 0.0f)
                setArg("model_y", 0.0f)
                setArg("model_scale", scale)
                setArg("model_angle", angle)
                // View position
                setArg("view_x", 0.0f)
                setArg("view_y", 0.0f)
                setArg("view_scale", scale)
                setArg("view_angle", angle)
                setArg("aspect_ratio", 1.0f)
                setArg("posterize_cout", 256.0f)
                setArg("hue", 0.0f)
            }
        }
    }

    override fun requiresSourceBitmap() = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // create sets no color1 key, so a filter built by create sends colorToFloat4(Color.GRAY)
        // unless color1 is set later.
        val color1: Int = getInt("color1", args, Color.GRAY)
        // The key is spelled posterize_cout and must match create exactly. Both create's value and
        // the fallback are 256, so u_PosterizeCount is 256 unless changed.
        val posterize_cout = getFloat("posterize_cout", args, 256.0f)

        // Send in color gradient (24 = vec4 uniform, 21 = float uniform)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_PosterizeCount", 21, posterize_cout)
        program.add("u_ColorVariability", 21, getFloat("color_variability", args, 0.0f))
        program.add("u_Hue", 21, getFloat("hue", args, 0.0f))
        program.add("u_Distortion", 21, getFloat("distortion", args, 0.0f))
    }

    override fun copy(): Filter {
        // The copy gets its state only through copyChildren, since this class declares no instance
        // fields.
        val c = GradientFromSourceGL()
        this.copyChildren(c)
        return c
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    /**
     * Unique name of this filter
     */
    override fun getName() = "generator_gradient_from_source"

    /**
     * File name of the GLSL program.
     */
    override fun getProgramFileName() = "generator_gradient_from_source"

    override fun isIntensityBlendable() = true
}
