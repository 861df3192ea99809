/*
 * Configures a two-color metaball generator filter whose pixels come from the GLSL program
 * generator_metaballs, not from a source bitmap. create records every tunable value as a named
 * argument. completeProgram, called later with the argument map, reads those values back by key
 * and passes them on as two vec4 colors and seven float uniforms. Keys written by create and read
 * by completeProgram must match exactly. All instances report the same program uid.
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

class GenMetaballs : ImageGeomTransformGL() {

    companion object {
        /**
         * Generated once per class load and returned by getProgramUid regardless of the arguments,
         * so every GenMetaballs instance maps to the same program.
         */
        internal var uid :Long = GLUtilities.generateUid()
        val TAG = GenMetaballs::class.java.toString()

        /**
         * Create custom filter
         */
        @JvmStatic
        fun create(color1: Int, color2: Int, angle: Float, scale: Float, hardness: Float, intensity: Float): Filter {
            // Only the colors, angle, scale, hardness and intensity come from the caller.
            // Dampening 10, variability 100, and zero color_variability, random_seed and balance
            // equal the fallbacks in completeProgram, so leaving those keys out gives the same
            // uniforms.
            return GenMetaballs().apply {
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("aspect_ratio", 1.0f)
                // The model_* and aspect_ratio keys are not read by completeProgram in this class;
                // aspect_ratio is written twice with the same value.
                setArg("model_x", 0.0f)
                setArg("model_y", 0.0f)
                setArg("model_scale", scale)
                setArg("model_angle", angle)
                setArg("aspect_ratio", 1.0f)
                setArg("dampening", 10.0f)
                setArg("hardness", hardness)
                setArg("intensity", intensity)
                setArg("color_variability", 0.0f)
                setArg("variability", 100.0f)
                setArg("random_seed", 0.0f)
                setArg("balance", 0.0f)
            }
        }
    }

    override fun requiresSourceBitmap() = false

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val color1: Int = getInt("color1", args, Color.BLACK)
        val color2: Int = getInt("color2", args, Color.WHITE)
        // The fallbacks of 50 for hardness and intensity apply only when the key is absent,
        // because create always sets both from its parameters.
        val hardness: Float = getFloat("hardness", args, 50.0f)
        val aspectRatio: Float = getFloat("sub_aspect_ratio", args, 0.0f)

        // Send in color gradient (24 = vec4 uniform, 21 = float uniform)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))

        program.add("u_Hardness", 21, hardness)
        program.add("u_Intensity", 21, getFloat("intensity", args, 50.0f))
        program.add("u_Balance", 21, getFloat("balance", args, 0.0f))
        program.add("u_ColorVariability", 21, getFloat("color_variability", args, 0.0f))
        program.add("u_Variability", 21, getFloat("variability", args, 100.0f))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0.0f))
        program.add("u_Dampening", 21, getFloat("dampening", args, 10.0f))
    }

    override fun copy(): Filter {
        // The copy receives its state only through copyChildren, since this class holds no
        // instance fields.
        val c = GenMetaballs()
        this.copyChildren(c)
        return c
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    /**
     * Unique name of this filter
     */
    override fun getName() = "generator_metaballs"

    /**
     * File name of the GLSL program.
     */
    override fun getProgramFileName() = "generator_metaballs"

    override fun isIntensityBlendable() = true
}
