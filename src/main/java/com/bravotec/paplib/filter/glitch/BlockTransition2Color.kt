/*
 * Sets up a two-color block transition glitch. create stores intensity, dampening, regularity, the
 * two colors and the model placement as args, then calls initLocusFields. completeProgram turns
 * those args into four float uniforms and two vec4 uniforms. The caller supplies the angle, while
 * the position and the seed stay at 0.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color

import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class BlockTransition2Color : ImageGeomTransformGL() {
    override fun getProgramFileName(): String = "glitch_2color_block_transition"

    override fun getName(): String = "glitch_2color_block_transition"

    override fun isIntensityBlendable(): Boolean = true

    /**
     * Ignores args and returns the shared companion uid, so all instances report one program
     * identity.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun copy(): Filter {
        val copy = BlockTransition2Color()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // 21 = float uniform, 24 = vec4 uniform
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        program.add("u_Dampening", 21, getFloat("dampening", args, 100f))
        // Regularity is inverted into variability: regularity 100, which is also the default,
        // gives 0, and regularity 25 gives 75.
        program.add("u_Variability", 21, 100.0 - getFloat("regularity", args, 100f))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        // Each packed color int goes through colorToFloat4 to fill a vec4 slot. Both colors
        // default to Color.GRAY, so an args map without either color gives two equal uniforms.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))
    }


    companion object {
        val TAG = BlockTransition2Color::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, dampening: Float, regularity: Float, scale: Float, angle: Float, color1: Int, color2: Int): Filter {
            val filter = BlockTransition2Color()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("dampening", dampening)
            filter.setArg("regularity", regularity)
            // The seed is pinned to 0, the same value completeProgram falls back to.
            filter.setArg("random_seed", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", angle)
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)
            filter.initLocusFields()
            return filter
        }
    }
}
