/*
 * Defines a GL image-geometry filter that uses the shader glitch_broken_geom_rgb and supplies it
 * with count and intensity uniforms. The create factory stores a source, a model translation and
 * scale, a zero angle, an identity view, the count and a fixed intensity of 50. Unlike the Col and
 * RGB2 variants, it returns without calling initLocusFields. completeProgram reads the two values
 * back out of args, every instance reports the same class-wide uid, and copy gives a new instance
 * to copyChildren.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

class GeomBreakRGB : ImageGeomTransformGL() {

    override fun getName(): String = "glitch_broken_geom_rgb"

    override fun getProgramFileName(): String = "glitch_broken_geom_rgb"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun mirrorTexture(): Boolean = false

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Falls back to 1 for count and 0 for intensity.
        program.add("u_Count", 10, getInt("count", args, 1))
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
    }

    override fun copy(): Filter {
        val result = GeomBreakRGB()
        copyChildren(result)
        return result
    }

    companion object {
        /**
         * One uid per class, created when the companion initialises and returned by getProgramUid
         * for every instance.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GeomBreakRGB::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, count: Int): Filter {
            val program = GeomBreakRGB()
            program.setArg("source", source)
            // The intensity is hard-wired to 50, and only tx, ty, scale and count come from the
            // caller.
            program.setArg("intensity", 50f)
            program.setArg("model_x", tx)
            program.setArg("model_y", ty)
            program.setArg("model_scale", scale)
            program.setArg("model_angle", 0f)
            program.setArg("view_x", 0f)
            program.setArg("view_y", 0f)
            program.setArg("view_scale", 1f)
            program.setArg("view_angle", 0f)
            program.setArg("count", count)
            return program
        }
    }
}
