/*
 * Generates a bitmap from a palette. eval takes the IntArray stored under the "palette" argument
 * and writes it as one row of ARGB_8888 pixels, one pixel per color, so a palette of 16 colors
 * gives a 16x1 image. preEval announces a bitmap result without reading the arguments. create is
 * the factory that stores the colors, and copy builds a new instance that takes over the children.
 */
package com.bravotec.paplib.filter.palette

import android.graphics.Bitmap

import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGenerator
import com.bravotec.paplib.filter.IncorrectArgumentException
import com.bravotec.paplib.filter.PreValue
import com.bravotec.paplib.filter.Value

import java.util.HashMap

import kotlin.jvm.JvmStatic

@Deprecated(message = "Use PaletteToImageJ instead. This one crashes for some unknown reason.")
class PaletteToImage() : ImageGenerator() {
    override fun isPreviewable(): Boolean {
        return false
    }

    @Throws(EvalException::class)
    override fun eval(task: Task?, width: Int, height: Int, sx: Float, sy: Float, args: java.util.HashMap<String, Value>, sha1sig: String, evalContext: EvalContext): Bitmap {
        val arg = args["palette"]
        // A missing argument and a value of any other type, such as a FloatArray, both end in
        // IncorrectArgumentException.
        if (arg == null || arg.value !is IntArray) {
            throw IncorrectArgumentException("palette", arg)
        }
        val palette: IntArray = arg.value as IntArray
        // An empty palette gives a width of zero, for which Bitmap.createBitmap throws
        // IllegalArgumentException rather than an EvalException.
        val bitmap: Bitmap = Bitmap.createBitmap(palette.size, 1, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(palette, 0, palette.size, 0, 0, palette.size, 1)
        return bitmap
    }

    override fun preEval(args: java.util.HashMap<String, PreValue>, evalContext: EvalContext): PreValue {
        val bitmap = com.bravotec.paplib.filter.type.Bitmap()
        return PreValue(null, null, bitmap, 0.0)
    }

    override fun copy(): Filter {
        val filter = PaletteToImage()
        copyChildren(filter)
        return filter
    }


    companion object {
        @JvmStatic
        fun create(colors: IntArray): Filter {
            val image = PaletteToImage()
            // The colors are stored as a plain IntArray rather than wrapped in a Constant; eval
            // reads them back through arg.value and checks that they are an IntArray.
            image.setArg("palette", colors)
            return image
        }
    }

    override fun getName(): String {
        return "palette_to_image"
    }
}
