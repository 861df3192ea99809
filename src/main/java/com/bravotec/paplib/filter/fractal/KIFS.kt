/*
 * Sets up the GL filter that draws the "fractal_kifs" program over a source image. completeProgram
 * reads offsets, an iteration count, intensity, power, a 1D offset, transition, colour and
 * thickness from the evaluated arguments and adds each one as a uniform. The same clamped count is
 * sent as both u_Count and u_Iterations. isGeometricallyLinked links offset_x and offset_y to
 * model_scale. The create overloads supply defaults, with power 2 unless the caller passes another
 * value.
 */
package com.bravotec.paplib.filter.fractal

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class KIFS : ImageGeomTransformGL() {

    override fun getProgramUid(args: HashMap<String, Value>): Long = Companion.uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val offsetX = getFloat("offset_x", args, 0f)
        val offsetY = getFloat("offset_y", args, 0f)
        // The count is clamped to 0..10000: 12000 becomes 10000, −1 becomes 0, and a missing value
        // gives 2.
        val iterations = Math.min(10000, Math.max(0, getInt("count", args, 2)))
        val intensity = getFloat("intensity", args, 0f)
        // The key is the upper-case "POWER", matching what create stores. An argument named
        // "power" would not be read, and the default 2.0 would apply.
        val power = getFloat("POWER", args, 2.0f)
        val offset = getFloat("offset", args, 0f)
        val julianess = getFloat("transition", args, 0f)
        val perspective = getFloat("perspective", args, 0f)

        // White is only the fallback for a missing colour. create stores black, so filters built
        // through create send black unless color1 is changed.
        val color1 = getInt("color1", args, android.graphics.Color.WHITE)
        program.add("u_Color1", 24, colorToFloat4(color1))

        program.add("u_Offset1d", 21, offset) //different offset than julianess
        program.add("u_Count", 10, iterations)
        program.add("u_Iterations", 10, iterations)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Offset", 22, floatArrayOf(offsetX, offsetY))
        program.add("u_Power", 21, power)
        program.add("u_Julianess", 21, julianess)
        // Thickness falls back to 10 when absent, while create stores 5.
        program.add("u_Thickness", 21, getFloat("thickness", args, 10.0f))
    }

    override fun copy(): Filter {
        val fractal = KIFS()
        copyChildren(fractal)
        return fractal
    }

    override fun getName(): String = "fractal_kifs"

    override fun getProgramFileName(): String = "fractal_kifs"

    override fun isIntensityBlendable(): Boolean = true

    override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        return super.isGeometricallyLinked(argScale, argPosition) ||
                ("model_scale" == argScale && ("offset_x" == argPosition || "offset_y" == argPosition))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = KIFS::class.java.toString()


        /**
         * Forwards to the full overload with the model at the origin and a 1D offset of 0.
         */
        fun create(source: Filter, count: Int, iterations: Int, modelScale: Float): Filter {
            //Default power is 2.
            return create(source, count, iterations, modelScale, 0f, 0f, 2f, 0.0f);
        }

        @JvmStatic
        fun create(source: Filter, count: Int, iterations: Int, modelScale: Float, modelX: Float, modelY: Float, power:Float, offset:Float): Filter {

            val fractal = KIFS()
            fractal.setArg("source", source)
            // the iteration count is stored under the "count" argument
            fractal.setArg("count", iterations)
            fractal.setArg("intensity", 0f)
            fractal.setArg("POWER", power)
            fractal.setArg("offset", offset)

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

            fractal.setArg("thickness", 5f)

            fractal.setArg("color1", android.graphics.Color.BLACK)

            fractal.setArg("aspect_ratio", 1f)

            return fractal
        }
    }
}
