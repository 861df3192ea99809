/*
 * Sets up the GL filter that draws the "fractal_mandelbrot_continuous" program over a source
 * image. completeProgram reads an offset, iteration count, intensity, power, transition and
 * perspective from the evaluated arguments into uniforms. The iteration count is capped at 1000,
 * below the 10000 used by JuliaGL and KIFS. isGeometricallyLinked adds the link from offset_x and
 * offset_y to model_scale. The create overloads fill every argument these read, plus neutral view
 * and texture transforms.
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

class MandelbrotContinuousGL : ImageGeomTransformGL() {

    override fun getProgramUid(args: HashMap<String, Value>): Long = Companion.uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val offsetX = getFloat("offset_x", args, 0f)
        val offsetY = getFloat("offset_y", args, 0f)
        // The count is clamped to 0..1000: 5000 becomes 1000, −2 becomes 0, and a missing value
        // gives 2.
        val iterations = Math.min(1000, Math.max(0, getInt("count", args, 2)))
        val intensity = getFloat("intensity", args, 0f)
        val power = getFloat("POWER", args, 2.0f)
        // The "transition" argument is what create stores from its julianess parameter. It is sent
        // as u_Julianess, with 0 when absent.
        val julianess = getFloat("transition", args, 0f)
        // The angle becomes the distance tan(π/2 − angle). For example π/3 gives tan(π/6) ≈ 0.577,
        // and 0 gives a very large value.
        val perspective = Math.tan((Math.PI / 2.0) - getFloat("perspective", args, 0f)).toFloat()
        program.add("u_Offset", 22, floatArrayOf(offsetX, offsetY))
        // u_Count is fixed at 3. The clamped count travels separately as u_Iterations.
        program.add("u_Count", 10, 3)
        program.add("u_Iterations", 10, iterations)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Power", 21, power)
        program.add("u_Julianess", 21, julianess)
        program.add("u_Perspective", 21, perspective)
    }

    override fun copy(): Filter {
        val fractal = MandelbrotContinuousGL()
        copyChildren(fractal)
        return fractal
    }

    override fun getName(): String = "mandelbrot_continuous_gl"

    override fun getProgramFileName(): String = "fractal_mandelbrot_continuous"

    override fun isIntensityBlendable(): Boolean = true

    /**
     * For example ("model_scale", "offset_y") is true, so moving the offset is tied to the model
     * scale even if the base class reports no link.
     */
    override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        return super.isGeometricallyLinked(argScale, argPosition) ||
                ("model_scale" == argScale && ("offset_x" == argPosition || "offset_y" == argPosition))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = MandelbrotContinuousGL::class.java.toString()


        fun create(source: Filter, iterations: Int, modelScale: Float): Filter {
            // Uses the model at the origin, power 2 and transition 0.
            return create(source, iterations, modelScale, 0f, 0f, 2f, 0f);
        }

        @JvmStatic
        fun create(source: Filter, iterations: Int, modelScale: Float, modelX: Float, modelY: Float, power:Float, julianess:Float): Filter {

            val fractal = MandelbrotContinuousGL()
            fractal.setArg("source", source)
            fractal.setArg("count", iterations)
            fractal.setArg("intensity", 0f)
            fractal.setArg("POWER", power)
            fractal.setArg("transition", julianess)

            fractal.setArg("model_x", modelX)
            fractal.setArg("model_y", modelY)
            fractal.setArg("model_scale", modelScale)
            fractal.setArg("model_angle", 0f)

            fractal.setArg("view_x", 0f)
            fractal.setArg("view_y", 0f)
            fractal.setArg("view_scale", 1f)
            fractal.setArg("view_angle", 0f)

            fractal.setArg("tex_x", 0f)
            fractal.setArg("tex_y", 0f)
            fractal.setArg("tex_angle", 0f)
            fractal.setArg("tex_scale", 1f)

            fractal.setArg("offset_x", 0f)
            fractal.setArg("offset_y", 0f)
            fractal.setArg("perspective", 0f)
            fractal.setArg("aspect_ratio", 1f)

            return fractal
        }
    }
}
