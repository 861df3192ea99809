/*
 * Sets up a GL image-geometry filter whose shader program is looked up by the name
 * glitch_broken_geom6, and passes that shader a count and an intensity uniform. The static create
 * factory fills the arg map with a source, an intensity, a model scale and angle, and an identity
 * view transform. completeProgram later reads count and intensity back out of the args it
 * receives. All instances share one class-wide uid, and copy builds a fresh instance and passes it
 * to copyChildren.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

class GeomBreak6 : ImageGeomTransformGL() {

    override fun getName(): String = "glitch_broken_geom6"

    override fun getProgramFileName(): String = "glitch_broken_geom6"

    override fun isIntensityBlendable(): Boolean = true

    /**
     * Returns the companion's uid and ignores args, so every instance of this class reports the
     * same program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid
    override fun mirrorTexture(): Boolean = false

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The third argument of each getter is the fallback: count 1 and intensity 0.
        program.add("u_Count", 10, getInt("count", args, 1))
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
    }

    override fun copy(): Filter {
        val result = GeomBreak6()
        copyChildren(result)
        return result
    }

    companion object {
        /**
         * Generated once, when the companion object is initialised, and shared by every GeomBreak6
         * instance.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GeomBreak6::class.java.toString()

        @JvmStatic
        fun create(source: Filter, scale: Float, intensity: Float, angle: Float, count: Int): Filter {
            val program = GeomBreak6()
            program.setArg("source", source)
            program.setArg("intensity", intensity)
            // The model offset is fixed at 0,0, and the view stays at offset 0,0, scale 1 and
            // angle 0, so only scale and angle vary the geometry.
            program.setArg("model_x", 0f)
            program.setArg("model_y", 0f)
            program.setArg("model_scale", scale)
            program.setArg("model_angle", angle)
            program.setArg("view_x", 0f)
            program.setArg("view_y", 0f)
            program.setArg("view_scale", 1f)
            program.setArg("view_angle", 0f)
            program.setArg("count", count)
            return program
        }
    }
}
