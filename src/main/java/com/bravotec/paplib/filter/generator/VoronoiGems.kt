/*
 * Sets up a GPU Voronoi gem generator that needs no source image. create seeds colour, placement,
 * regularity and fixed lighting values. completeProgram forwards each one as a uniform to the
 * generator_voronoi_gems program, using defaults for missing entries.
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

class VoronoiGems : ImageGeomTransformGL() {

    /**
     * Every instance returns the same uid, produced once in the companion init block.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return VoronoiGems.uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val color1 = getInt("color1", args, Color.BLACK)
        // Unlike the other settings here, regularity falls back to getDefaultIntensity() rather
        // than to a constant.
        val regularity = getFloat("regularity", args, getDefaultIntensity())
        val colorVariability = getFloat("color_variability", args, 0f)
        val specular = getFloat("specular", args, 0f)
        val dispersion = getFloat("dispersion", args, 0f)
        val shadows = getFloat("shadows", args, 0f)
        val gamma = getFloat("gamma", args, 0f)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Regularity", 21, regularity)
        program.add("u_ColorVariability", 21, colorVariability)
        program.add("u_Specular", 21, specular)
        // The argument key is dispersion but the uniform is u_ColorBleed, so renaming either side
        // means changing this line and the key in create together.
        program.add("u_ColorBleed", 21, dispersion)
        program.add("u_Shadows", 21, shadows)
        program.add("u_Gamma", 21, gamma)
    }

    override fun getProgramFileName(): String {
        return "generator_voronoi_gems"
    }

    override fun getName(): String {
        return "generator_voronoi_gems"
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val f = VoronoiGems()
        copyChildren(f)
        return f
    }

    companion object {
        val TAG: String = VoronoiGems::class.java.toString()

        /**
         * colorVariability defaults to 0, so callers may pass only color, scale and regularity.
         * Shadows 50, specular 50, dispersion 25 and gamma 0 are fixed starting values.
         */
        fun create(color1: Int, scale: Float, regularity: Float, colorVariability: Float = 0f): Filter {
            val f = VoronoiGems()
            f.setArg("color1", color1)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_scale", scale)
            f.setArg("model_angle", 0f)
            f.setArg("aspect_ratio", 1f) // assume 1:1
            f.setArg("regularity", regularity)
            f.setArg("shadows", 50f)
            f.setArg("specular", 50f)
            f.setArg("dispersion", 25f)
            f.setArg("gamma", 0f)
            f.setArg("color_variability", colorVariability)
            return f
        }

        internal var uid = 0L

        init {
            uid = GLUtilities.generateUid()
        }
    }
}
