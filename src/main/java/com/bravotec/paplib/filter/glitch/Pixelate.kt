/*
 * Sets up a GPU pixelation pass that adds palette and ordered-dither inputs to the position, angle
 * and scale handling of ImageGeomTransformGL. create stores every arg and then calls
 * initLocusFields. At render time completeProgram reads those args back and binds them as uniforms
 * of the program named by getProgramFileName. getProgramUid ignores args, so every instance
 * reports the same program id.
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

class Pixelate : ImageGeomTransformGL() {
    override fun getName(): String = "glitch_pixelate"

    /**
     * Builds a fresh instance; any transfer of args or children is left to copyChildren.
     */
    public override fun copy(): Filter {
        val filter = Pixelate()
        copyChildren(filter)
        return filter
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return Pixelate.uid
    }

    public override fun getProgramFileName(): String {
        return "glitch_pixelate"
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
        // Without a palette only u_ColorCount is sent, as 0; with one, the count is the bitmap's
        // pixel total, so a 16x1 palette gives 16.
        val palette = getBitmap("palette", args)
        if (palette != null) {
            program.add("u_Palette", 101, 1, palette)
            program.add("u_ColorCount", 10, palette.width * palette.height)
        } else {
            program.add("u_ColorCount", 10, 0)
        }
        // The table's 16 entries are paired with a stated 4x4 size, so the table and both
        // dimensions must change together.
        program.add("u_Dither", 210, Pixelate.Companion.pattern4x4)
        program.add("u_DitherWidth", 10, 4)
        program.add("u_DitherHeight", 10, 4)

        // Dithering falls back to 0 when the arg is absent.
        program.add("u_Dithering", 21, getFloat("dithering", args, 0.0f))
    }

    companion object {
        val TAG: String = Pixelate::class.java.toString()
        /**
         * Set once when the companion is initialised, so it belongs to the class, not to each
         * instance.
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
         * Offset and angle start at 0 and scale is as given; initLocusFields runs only after every
         * setArg call.
         */
        @JvmStatic
        fun create(source: Filter?, palette: Filter, scale: Float, dithering: Float): Filter {
            val pixelate = Pixelate()
            pixelate.setArg("source", source)
            pixelate.setArg("model_x", 0.0f)
            pixelate.setArg("model_y", 0.0f)
            pixelate.setArg("model_angle", 0.0f)
            pixelate.setArg("model_scale", scale)
            pixelate.setArg("palette", palette)
            pixelate.setArg("dithering", dithering)
            pixelate.initLocusFields()
            return pixelate
        }
    }
}
