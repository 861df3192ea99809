/*
 * Emphasizes colors taken from a palette image rather than from fixed color args, using a
 * per-pixel GPU shader. create stores the numeric args and a palette filter, then calls
 * initLocusFields. completeProgram fetches the palette as a bitmap, binds it to u_Palette and
 * derives the color count from the bitmap's size.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class EmphasizeByPaletteGL : ImagePerPixelTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getProgramFileName(): String {
        return "color_emphasize_palette"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // All four numeric args fall back to 0 when absent.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Saturation", 21, getFloat("saturation", args, 0f))
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 0f))
        program.add("u_Separation", 21, getFloat("hardness", args, 0f))

        // Every pixel of the palette bitmap counts as one palette color
        val bitmap = getBitmap("palette", args)
        program.add("u_Palette", 101, 1, bitmap)
        // An 8 by 1 palette gives a count of 8, and a 4 by 4 palette gives 16.
        program.add("u_ColorCount", 10, bitmap.width * bitmap.height)
    }

    override fun copy(): Filter {
        val filter = EmphasizeByPaletteGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String {
        return "emphasize_palette_gl"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = EmphasizeByPaletteGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, palette: Filter, intensity: Float, saturation: Float, hardness: Float, tolerance: Float): Filter {
            val result = EmphasizeByPaletteGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("saturation", saturation)
            result.setArg("hardness", hardness)
            result.setArg("tolerance", tolerance)
            result.setArg("palette", palette)
            result.initLocusFields()
            return result
        }
    }
}
