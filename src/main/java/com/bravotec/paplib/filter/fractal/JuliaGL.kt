/*
 * Sets up the GL filter that draws the "fractal_julia" program over a source image.
 * completeProgram turns evaluated arguments into uniforms: a 2D offset, a clamped iteration count,
 * intensity and a perspective distance. isGeometricallyLinked adds a link from offset_x and
 * offset_y to model_scale on top of the links the base class already reports. The create overloads
 * fill neutral defaults for every argument read here and for the view, model and texture
 * transforms.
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

class JuliaGL : ImageGeomTransformGL() {

    override fun getProgramUid(args: HashMap<String, Value>): Long = Companion.uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val offsetX = getFloat("offset_x", args, 0f)
        val offsetY = getFloat("offset_y", args, 0f)
        // "count" is clamped to 0..10000. For example −3 gives 0, 25000 gives 10000, and a missing
        // value gives 2.
        val iterations = Math.min(10000, Math.max(0, getInt("count", args, 2)))
        val intensity = getFloat("intensity", args, 0f)
        // Uses the same tan(π/2 − angle) mapping from angle to distance. An angle of 0.5 gives
        // tan(1.0708) ≈ 1.83, and 0 gives a very large value.
        val perspective = Math.tan((Math.PI / 2.0) - getFloat("perspective", args, 0f)).toFloat()
        program.add("u_Offset", 22, floatArrayOf(offsetX, offsetY))
        // u_Count always receives 3 whatever the arguments hold. The clamped count goes to
        // u_Iterations instead.
        program.add("u_Count", 10, 3)
        program.add("u_Iterations", 10, iterations)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perspective", 21, perspective)
    }

    override fun copy(): Filter {
        val fractal = JuliaGL()
        copyChildren(fractal)
        return fractal
    }

    override fun getName(): String = "julia_gl"

    override fun getProgramFileName(): String = "fractal_julia"

    override fun isIntensityBlendable(): Boolean = true

    /**
     * For example ("model_scale", "offset_x") yields true even when the base class answers false,
     * so the offsets are treated as positions tied to model_scale.
     */
    override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        return super.isGeometricallyLinked(argScale, argPosition) ||
                ("model_scale" == argScale && ("offset_x" == argPosition || "offset_y" == argPosition))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = JuliaGL::class.java.toString()

        fun create(source: Filter, count: Int, iterations: Int, modelScale: Float, modelX: Float, modelY: Float): Filter {
            val fractal = JuliaGL()
            fractal.setArg("source", source)
            // the iteration count is stored under the "count" argument
            fractal.setArg("count", iterations)
            fractal.setArg("intensity", 0f)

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
            fractal.setArg("tex_scale", 2f)

            fractal.setArg("offset_x", 0f)
            fractal.setArg("offset_y", 0f)
            fractal.setArg("perspective", 0f)
            fractal.setArg("aspect_ratio", 1f)

            return fractal
        }

        /**
         * The shorter overload places the model at the origin (0, 0) and keeps every other default
         * of the full overload.
         */
        fun create(source: Filter, count: Int, iterations: Int, modelScale: Float): Filter {
            return create(source, count, iterations, modelScale, 0f, 0f)
        }
    }
}
