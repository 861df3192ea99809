/*
 * Sets up a GPU sine-wave generator that needs no source image. The companion create builds an
 * instance with a full argument set. completeProgram later reads those arguments, or defaults when
 * they are absent, and turns them into uniforms on the shader program named by getProgramFileName.
 * All instances share one program id, the uid held in the companion.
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
import kotlin.math.tan

class SineWavesGL : ImageGeomTransformGL() {

    /**
     * Ignores args, so every instance reports the uid that was generated once when the companion
     * was initialized.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val color1 = getInt("color1", args, Color.BLACK)
        val color2 = getInt("color2", args, Color.WHITE)
        val color3 = getInt("color3", args, Color.WHITE)
        // The shader gets one less than the requested count: the default 1 becomes 0, and the 10
        // that create sets becomes 9.
        val count = getInt("count", args, 1) - 1
        val regularity = getFloat("regularity", args, 0f)
        // Maps balance onto 0..100 around a midpoint: balance 0 gives 50, -100 gives 0 and 100
        // gives 100. create sets no balance, so its filters send 50.
        val distribution = (100.0f + getFloat("balance", args, 0f)) / 2
        program.add("u_Count", 10, count )
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_Color3", 24, colorToFloat4(color3))
        // Regularity is inverted into variability: create's 80 sends 20.
        program.add("u_Variability", 21, 100 - regularity)
        program.add("u_Distribution", 21, distribution)
        program.add("u_Intensity", 21, getFloat("intensity", args, 10f))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        // tan(PI/2 - p) is the cotangent of the perspective taken as radians. For example, p = 0.5
        // gives about 1.83, while create's 0 gives tan(PI/2), which is a very large finite float.
        val angle = Math.PI / 2 - getFloat("perspective", args, 0f).toDouble()
        program.add("u_Perspective", 21, tan(angle).toFloat())
    }

    override fun getProgramFileName(): String {
        return "generator_sine_waves"
    }

    override fun getName(): String {
        return "generator_sine_waves"
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    /**
     * Builds a new instance and passes it to copyChildren; nothing else is copied here.
     */
    override fun copy(): Filter {
        val f = SineWavesGL()
        copyChildren(f)
        return f
    }

    companion object {
        val TAG: String = SineWavesGL::class.java.toString()

        fun create(color1: Int, color2: Int, color3: Int, scale: Float): Filter {
            val f = SineWavesGL()
            f.setArg("color1", color1)
            f.setArg("color2", color2)
            f.setArg("color3", color3)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_scale", scale)
            f.setArg("model_angle", 0f)
            f.setArg("aspect_ratio", 1f) // assume 1:1
            f.setArg("count", 10f)
            f.setArg("regularity", 80f)
            f.setArg("intensity", 20f)
            f.setArg("random_seed", 0f)
            f.setArg("perspective", 0f)
            return f
        }

        internal var uid = GLUtilities.generateUid()
    }
}
