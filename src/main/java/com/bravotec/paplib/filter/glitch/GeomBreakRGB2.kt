/*
 * Configures a GL image-geometry filter that loads the shader glitch_broken_geom_rgb2 and passes
 * it count and intensity uniforms. create records the source, a model translation and scale, a
 * zero model angle, an identity view, the count and a fixed intensity, then finishes with
 * initLocusFields. completeProgram pulls count and intensity back from the args map when the
 * program is filled in. getProgramUid always yields the one class-wide uid, and copy hands a fresh
 * instance to copyChildren.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

class GeomBreakRGB2 : ImageGeomTransformGL() {

    override fun getName(): String = "glitch_broken_geom_rgb2"

    override fun getProgramFileName(): String = "glitch_broken_geom_rgb2"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun mirrorTexture(): Boolean = false

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // When no stored value is found, the fallbacks passed here are count 1 and intensity 0.
        program.add("u_Count", 10, getInt("count", args, 1))
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
    }

    override fun copy(): Filter {
        val result = GeomBreakRGB2()
        copyChildren(result)
        return result
    }

    companion object {
        /**
         * Created once per class, when the companion loads, and shared by all instances through
         * getProgramUid.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GeomBreakRGB2::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, count: Int): Filter {
            val program = GeomBreakRGB2()
            program.setArg("source", source)
            // The intensity is a constant 50, and the view transform stays at offset 0,0, scale 1
            // and angle 0.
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
            // Invoked last, after every setArg call.
            program.initLocusFields()
            return program
        }
    }
}
