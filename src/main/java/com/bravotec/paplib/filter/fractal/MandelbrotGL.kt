/*
 * Draws a Mandelbrot-style fractal on the GPU by turning filter args into uniforms for the shader
 * program named fractal_mandelbrot. The create factories set every arg key that completeProgram
 * reads, plus the model, view and texture transform keys, so a new filter starts with a full arg
 * set. completeProgram then clamps and converts those values into uniforms. All instances share
 * one program uid held in the companion object, and copy builds a new instance through
 * copyChildren.
 */
package com.bravotec.paplib.filter.fractal

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Draw a Mandelbrot Set.
 */
class MandelbrotGL : ImageGeomTransformGL() {

    override
    fun copy(): Filter {
        val m = MandelbrotGL()
        copyChildren(m)
        return m
    }

    override
    fun getName(): String {
        return "mandelbrot_gl"
    }

    override
    fun getProgramFileName(): String {
        return "fractal_mandelbrot"
    }

    @Throws(EvalException::class)
    override
    fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val offx = getFloat("offset_x", args, 0f)
        val offy = getFloat("offset_y", args, 0f)
        // Iterations are clamped to 0..10000, so a count of 20000 becomes 10000 and -5 becomes 0;
        // when the arg is absent the default is 2.
        val count = min(10000, max(0, getInt("count", args, 2)))
        val intensity = getFloat("intensity", args, 0f)!!
        val power = getFloat("POWER", args, 2f)!!
        val offset = getFloat("offset", args, 0f)
        val transition = getFloat("transition", args, 0f)
        // The perspective arg is subtracted from a right angle, so the uniform below is its
        // cotangent: perspective 0.5 gives tan(1.0708) ≈ 1.83, while 0 gives tan(π/2), a very
        // large finite double.
        val perspectiveRads = 0.5*Math.PI - getFloat("perspective", args, 0f)

        // uniform type codes: 10 = int, 21 = float, 22 = float2
        program.add("u_Offset1d", 21, offset)
        // u_Count is fixed at 3 and depends on no arg, unlike u_Iterations below.
        program.add("u_Count", 10, 3)
        program.add("u_Iterations", 10, count)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Offset", 22, floatArrayOf(offx, offy))
        program.add("u_Power", 21, power)
        program.add("u_Julianess", 21, transition)
        program.add("u_Perspective", 21, tan(perspectiveRads).toFloat())
    }

    override
    /**
     * Returns the same companion uid whatever the args, so every instance and every arg set
     * reports one program id.
     */
    fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override
    /**
     * Adds one pairing to the base rule: model_scale also counts as linked with offset_x or
     * offset_y.
     */
    public fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        return (super.isGeometricallyLinked(argScale, argPosition) ||
                (("model_scale" == argScale) && ("offset_x" == argPosition || "offset_y" == argPosition)))
    }

    override
    fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {

       internal var uid = GLUtilities.generateUid()

        val TAG = MandelbrotGL::class.java.toString()

        fun create(source: Filter, count: Int, iterations: Int, modelScale: Float): Filter {
            // Fills in model position 0,0, power 2, offset 0 and julianess 0.
            return create(source, count, iterations, modelScale, 0f, 0f, 2f, 0f, 0f)
        }

        @JvmStatic
        fun create(source: Filter, count: Int, iterations: Int, modelScale: Float, modelX: Float,
                   modelY: Float, power: Float, offset: Float, julianess: Float): Filter {
            val m = MandelbrotGL()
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
            // tex_scale here is 2.0, while MandelbrotSmoothGL.create uses 0.2.
            m.setArg("tex_scale", 2.0f)
            m.setArg("offset_x", 0f)
            m.setArg("offset_y", 0f)
            m.setArg("perspective", 0f)
            m.setArg("aspect_ratio", 1f)
            return m;
        }

    }
}
