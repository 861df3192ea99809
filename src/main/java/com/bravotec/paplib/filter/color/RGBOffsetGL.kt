/*
 * Builds three inverse 2D transforms, each from an x/y offset and a scale, and uploads them to a
 * per-pixel shader loaded from "glitch_rgb_channel_offset" along with a dampening value. create
 * stores the source and all ten settings as named arguments, then calls initLocusFields.
 * completeProgram later reads the settings back by name, turning each x/y/scale triple into one
 * transform.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

class RGBOffsetGL : ImagePerPixelTransformGL() {

    override fun getName(): String {
        return "rgb_offset_gl"
    }

    override fun getProgramFileName(): String {
        return "glitch_rgb_channel_offset"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        return RGBOffsetGL().also { filter -> copyChildren(filter) }
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The "vignetting" argument feeds u_Dampening and defaults to 100. The offsets here
        // default to 0 and the scales to 1.
        program.add("u_Dampening", 21, getFloat("vignetting", args, 100f))
        var x = getFloat("x1", args, 0f)
        var y = getFloat("y1", args, 0f)
        // Rotation is always passed as 0, so only translation and uniform scale from each triple
        // reach the transform.
        var scale = getFloat("scale1", args, 1f)
        // The transform is inverted before its array is uploaded, so the uniform holds the reverse
        // of the placement built from x, y and scale.
        program.add("u_ModelTransform1", 33, ImageTransformGL.inverse(ImageTransformGL.getTransform(x, y, scale, 0f)).array)

        // The var locals are reused, so each block must reassign all three values before building
        // its matrix, or the previous triple's values would leak in.
        x = getFloat("x2", args, 0f)
        y = getFloat("y2", args, 0f)
        scale = getFloat("scale2", args, 1f)
        program.add("u_ModelTransform2", 33, ImageTransformGL.inverse(ImageTransformGL.getTransform(x, y, scale, 0f)).array)

        x = getFloat("x3", args, 0f)
        y = getFloat("y3", args, 0f)
        scale = getFloat("scale3", args, 1f)
        program.add("u_ModelTransform3", 33, ImageTransformGL.inverse(ImageTransformGL.getTransform(x, y, scale, 0f)).array)
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = RGBOffsetGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, vignetting: Float, x1: Float, y1: Float, scale1: Float, x2: Float, y2: Float, scale2: Float, x3: Float, y3: Float, scale3: Float): Filter {
            val gl = RGBOffsetGL()
            gl.setArg("source", source)
            gl.setArg("vignetting", vignetting)
            gl.setArg("x1", x1)
            gl.setArg("y1", y1)
            gl.setArg("scale1", scale1)
            gl.setArg("x2", x2)
            gl.setArg("y2", y2)
            gl.setArg("scale2", scale2)
            gl.setArg("x3", x3)
            gl.setArg("y3", y3)
            gl.setArg("scale3", scale3)
            // Called only after every argument has been set.
            gl.initLocusFields()
            return gl
        }
    }

}
