/*
 * Passes a single level count to a per-pixel shader loaded from "color_posterize_rgb". create
 * stores the source and count as arguments, and completeProgram reads the count back when the
 * program is built.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

class PosterizeByRGBLevelsGL : ImagePerPixelTransformGL() {

    override fun getName(): String {
        return "posterize_rgb_level_gl"
    }

    override fun getProgramFileName(): String {
        return "color_posterize_rgb"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        return PosterizeByRGBLevelsGL().also { filter -> copyChildren(filter) }
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The count is uploaded as a float rather than an integer. It defaults to 0 when no
        // "count" argument is present.
        program.add("u_Count", 21, getFloat("count", args, 0f))
    }

    companion object {

        /**
         * Generated once when the companion initialises, and returned by getProgramUid for every
         * instance.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = RGBFilterDesaturationGL::class.java.toString()

        @JvmStatic fun create(source: Filter?, count: Float): Filter {
            val gl = PosterizeByRGBLevelsGL()
            gl.setArg("source", source)
            gl.setArg("count", count)
            return gl
        }
    }

}
