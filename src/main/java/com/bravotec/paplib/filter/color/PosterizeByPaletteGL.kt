/*
 * Passes a palette image and the number of colours it holds to a per-pixel shader loaded from
 * "color_posterize_palette". create stores the source and palette filters as arguments.
 * completeProgram fetches the palette as a bitmap when the program is built and uploads it with
 * its colour count.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

class PosterizeByPaletteGL : ImagePerPixelTransformGL() {

    override fun getName(): String {
        return "posterize_palette_gl"
    }

    override fun getProgramFileName(): String {
        return "color_posterize_palette"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        return PosterizeByPaletteGL().also { filter -> copyChildren(filter) }
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val bitmap = getBitmap("palette", args)
        program.add("u_Palette", 101, 1, bitmap)
        // The count is the bitmap's total pixel count, so a 16×1 strip and a 4×4 tile both give
        // 16, and repeated colours are counted each time.
        program.add("u_ColorCount", 10, bitmap.width * bitmap.height)
    }

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = PosterizeByPaletteGL::class.java.toString()

        /**
         * Unlike the factories in the other files, source is non-nullable here.
         */
        @JvmStatic fun create(source: Filter, palette: Filter): Filter {
            val gl = PosterizeByPaletteGL()
            gl.setArg("source", source)
            gl.setArg("palette", palette)
            return gl
        }
    }

}
