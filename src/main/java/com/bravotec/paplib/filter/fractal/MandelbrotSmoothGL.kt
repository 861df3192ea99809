/*
 * Draws a smoothed Mandelbrot-style fractal on the GPU by turning filter args into uniforms for
 * the shader program named fractal_mandelbrot_smooth. It reads the same iteration, power, offset,
 * transition and perspective args as MandelbrotGL. It also reads two colors, color1 and color2,
 * which it sends as four-component uniforms. The create factories set every key that
 * completeProgram reads, plus the model, view and texture transform keys. All instances share one
 * program uid from the companion object.
 */
package com.bravotec.paplib.filter.fractal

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
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Smoothed mandelbrot.
 */
class MandelbrotSmoothGL : ImageGeomTransformGL() {

    override
    /**
     * Builds a new instance and hands it to copyChildren, so the copy keeps this class's name,
     * program file and uniform layout.
     */
    fun copy(): Filter {
        val m = MandelbrotSmoothGL()
        copyChildren(m)
        return m
    }

    override
    fun getName(): String {
        return "mandelbrot_smooth_gl"
    }

    override
    fun getProgramFileName(): String {
        return "fractal_mandelbrot_smooth"
    }

    @Throws(EvalException::class)
    override
    fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                        outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val offx = getFloat("offset_x", args, 0f)
        val offy = getFloat("offset_y", args, 0f)
        // Iterations are clamped to 0..10000 with a default of 2, so 12000 becomes 10000 and a
        // negative count becomes 0.
        val count = min(10000, max(0, getInt("count", args, 2)))
        val intensity = getFloat("intensity", args, 0f)!!
        val power = getFloat("POWER", args, 2f)!!
        val offset = getFloat("offset", args, 0f)
        val transition = getFloat("transition", args, 0f)
        // Subtracting perspective from π/2 makes u_Perspective its cotangent: perspective 0.5
        // yields about 1.83, and perspective 0 yields tan(π/2), a very large finite value.
        val perspectiveRads = 0.5*Math.PI - getFloat("perspective", args, 0f)
        // The fallbacks are packed with android.graphics.Color.argb: color1 defaults to white with
        // zero alpha, and color2 to all channels zero.
        val c1 = getInt("color1", args, Color.argb(0,255,255,255))
        val c2 = getInt("color2", args, Color.argb(0,0,0,0))

        // uniform type codes: 10 = int, 21 = float, 22 = float2, 24 = float4
        program.add("u_Offset1d", 21, offset)
        // Fixed at 3, whatever the args.
        program.add("u_Count", 10, 3)
        program.add("u_Iterations", 10, count)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Offset", 22, floatArrayOf(offx, offy))
        program.add("u_Power", 21, power)
        program.add("u_Julianess", 21, transition)
        program.add("u_Perspective", 21, tan(perspectiveRads).toFloat())
        program.add("u_Color1", 24, colorToFloat4(c1))
        program.add("u_Color2", 24, colorToFloat4(c2))
    }

    override
    fun getProgramUid(args: HashMap<String, Value>): Long {
        // There is one uid per class, created when the companion object initializes, and the args
        // do not change it.
        return MandelbrotSmoothGL.uid
    }

    override
    public fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        // Also linked when model_scale is paired with offset_x or offset_y, on top of the base
        // rule.
        return (super.isGeometricallyLinked(argScale, argPosition) ||
                (("model_scale" == argScale) && ("offset_x" == argPosition || "offset_y" == argPosition)))
    }

    override
    fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {

        val TAG = MandelbrotSmoothGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        fun create(source: Filter, count: Int, iterations: Int, modelScale: Float): Filter {
            return create(source, count, iterations, modelScale, 0f, 0f, 2f, 0f, 0f)
        }

        @JvmStatic
        fun create(source: Filter, count: Int, iterations: Int,
                   modelScale: Float, modelX: Float, modelY: Float,
                   power: Float, offset: Float, julianess: Float): Filter {
            val m = MandelbrotSmoothGL()
            m.setArg("source", source)
            // the iteration count is stored under "count"; the count parameter is not used
            m.setArg("count", iterations)
            m.setArg("intensity", 0f)
            m.setArg("POWER", power)
            m.setArg("offset", offset)
            m.setArg("transition", julianess)
            m.setArg("model_x", modelX)
            m.setArg("model_y", modelY)
            m.setArg("model_angle", 0f)
            m.setArg("model_scale", modelScale)
            m.setArg("view_x", 0f)
            m.setArg("view_y", 0f)
            m.setArg("view_angle", 0f)
            m.setArg("view_scale", 1f)
            m.setArg("tex_x", 0f)
            m.setArg("tex_y", 0f)
            m.setArg("tex_angle", 0f)
            // tex_scale is 0.2 here, a tenth of the 2.0 that MandelbrotGL.create sets.
            m.setArg("tex_scale", 0.2f)
            m.setArg("offset_x", 0f)
            m.setArg("offset_y", 0f)
            m.setArg("perspective", 0f)
            m.setArg("aspect_ratio", 1f)
            // These match the completeProgram fallbacks, so a created filter and one with no color
            // args get the same colors.
            m.setArg("color1", Color.argb(0,255,255,255))
            m.setArg("color2", Color.argb(0,0,0,0))
            return m;
        }

    }

}
