/*
 * Sets up a GPU pixelation pass with an optional palette, a seed, a regularity value, a colour, a
 * thickness and an intensity, on top of the position, angle and scale handled by
 * ImageGeomTransformGL. create fills the args and calls initLocusFields last. Later,
 * completeProgram turns each arg into a uniform and applies a default for any that is missing. The
 * program id comes from the class-wide uid alone.
 */
package com.bravotec.paplib.filter.glitch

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

class PixelateDichotomic : ImageGeomTransformGL() {
    override fun getName(): String = "glitch_pixelate_dichotomic"

    public override fun copy(): Filter {
        val filter = PixelateDichotomic()
        copyChildren(filter)
        return filter
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return PixelateDichotomic.uid
    }

    public override fun getProgramFileName(): String {
        return "glitch_pixelate_dichotomic"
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
        // The palette is optional here, as in create; when it is missing, only a zero u_ColorCount
        // is sent.
        val palette = getBitmap("palette", args, null)
        if (palette != null) {
            program.add("u_Palette", 101, 1, palette)
            program.add("u_ColorCount", 10, palette.width * palette.height)
        } else {
            program.add("u_ColorCount", 10, 0)
        }
        // create never sets count, so the shader gets 5 unless the arg is set elsewhere.
        program.add("u_Count", 10, getInt("count", args, 5))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0.0f))
        program.add("u_Regularity", 21, getFloat("regularity", args, 100.0f))
        // The colour arg is an Int defaulting to black, expanded by colorToFloat4 before binding.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.BLACK)))
        val thickness = getFloat("thickness", args, 0.0f)
        // Thickness is squared and then scaled by 0.01, so 10 gives 1.0 and 5 gives 0.25; the sign
        // is lost, so -5 also gives 0.25.
        program.add("u_Thickness", 21, thickness * thickness * 0.01f)
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
    }

    companion object {
        val TAG: String = PixelateDichotomic::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()

        /**
         * A null palette leaves the arg unset rather than storing null; seed and intensity start
         * at 0 and the colour at black.
         */
        @JvmStatic
        fun create(
            source: Filter?,
            palette: Filter?,
            scale: Float,
            thickness: Float,
            regularity: Float
        ): Filter {
            val d = PixelateDichotomic()
            d.setArg("source", source)
            d.setArg("model_x", 0.0f)
            d.setArg("model_y", 0.0f)
            d.setArg("model_angle", 0.0f)
            d.setArg("model_scale", scale)
            if (palette != null) {
                d.setArg("palette", palette)
            }
            d.setArg("random_seed", 0.0f)
            d.setArg("regularity", regularity)
            d.setArg("thickness", thickness)
            d.setArg("intensity", 0.0f)
            d.setArg("color1", Color.BLACK)
            d.initLocusFields()
            return d
        }
    }
}
