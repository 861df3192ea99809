/*
 * Sets up a GPU pixelation pass with a palette and ordered dithering, as Pixelate does, plus
 * balance and regularity values, on top of the position, angle and scale handled by
 * ImageGeomTransformGL. create sets every arg and calls initLocusFields last. completeProgram
 * reads the args at render time, with defaults for any that are missing. The program id is this
 * class's own uid field, and args are ignored.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class PixelateVariable : ImageGeomTransformGL() {
    override fun getName(): String = "glitch_pixelate_variable"

    public override fun copy(): Filter {
        val filter = PixelateVariable()
        copyChildren(filter)
        return filter
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return PixelateVariable.uid
    }

    public override fun getProgramFileName(): String {
        return "glitch_pixelate_variable"
    }

    public override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    public override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // A missing palette sends only u_ColorCount as 0; otherwise the count is width times
        // height, so an 8x2 palette gives 16.
        val palette = getBitmap("palette", args)
        if (palette != null) {
            program.add("u_Palette", 101, 1, palette)
            program.add("u_ColorCount", 10, palette.width * palette.height)
        } else {
            program.add("u_ColorCount", 10, 0)
        }
        // The 16 offsets are sent with an explicit 4x4 size; the table and both dimensions must
        // change together.
        program.add("u_Dither", 210, PixelateVariable.Companion.pattern4x4)
        program.add("u_DitherWidth", 10, 4)
        program.add("u_DitherHeight", 10, 4)

        program.add("u_Dithering", 21, getFloat("dithering", args, 0.0f))
        program.add("u_Balance", 21, getFloat("balance", args, 0.0f))
        // create always stores 50, so the default of 100 applies only when the arg was never set
        // or was replaced.
        program.add("u_Regularity", 21, getFloat("regularity", args, 100.0f))
    }

    companion object {
        val TAG: String = PixelateVariable::class.java.toString()
        /**
         * Generated once per class when the companion initialises, and kept apart from the other
         * pixelate classes' fields.
         */
        internal var uid: Long = GLUtilities.generateUid()

        val pattern3x3: FloatArray = floatArrayOf(
            -0.2f, 0.2f, -0.1f,
            0.1f, -0.4f, 0.4f,
            -0.3f, 0.3f, 0.0f
        )

        // Ordered-dithering offsets, row by row
        val pattern4x4: FloatArray = floatArrayOf(
            -7.0f / 17.0f, 2.0f / 17.0f, -5.0f / 17.0f, 3.0f / 17.0f,
            5.0f / 17.0f, -3.0f / 17.0f, 7.0f / 17.0f, -1.0f / 17.0f,
            -4.0f / 17.0f, 4.0f / 17.0f, -6.0f / 17.0f, 2.0f / 17.0f,
            8.0f / 17.0f, 0.0f, 6.0f / 17.0f, -2.0f / 17.0f
        )

        /**
         * Takes balance and dithering from the caller but fixes regularity at 50; initLocusFields
         * runs after every setArg call.
         */
        @JvmStatic
        fun create(source: Filter?, palette: Filter, scale: Float, balance: Float, dithering: Float): Filter {
            val variable = PixelateVariable()
            variable.setArg("source", source)
            variable.setArg("model_x", 0.0f)
            variable.setArg("model_y", 0.0f)
            variable.setArg("model_angle", 0.0f)
            variable.setArg("model_scale", scale)
            variable.setArg("palette", palette)
            variable.setArg("dithering", dithering)
            variable.setArg("balance", balance)
            variable.setArg("regularity", 50.0f)
            variable.initLocusFields()
            return variable
        }
    }
}
