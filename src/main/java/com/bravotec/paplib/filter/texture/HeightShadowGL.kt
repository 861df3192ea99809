/*
 * Defines a height-shadow texture filter that drives the "texture_height_shadow" shader with an
 * intensity, a dampening factor and a two-component direction. create stores the source, the
 * intensity, a dampening of zero and the x/y offsets as arguments. completeProgram reads these
 * back and packs the two offsets into one vec2 uniform.
 */
package com.bravotec.paplib.filter.texture

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class HeightShadowGL : ImageGeomTransformGL() {

    override fun getName() = "height_shadow_gl"

    override fun isIntensityBlendable() = true

    /**
     * The copy is a fresh HeightShadowGL that copyChildren fills from this instance.
     */
    override fun copy(): Filter = HeightShadowGL().also { copyChildren(it) }

    override fun getProgramFileName(): String {
        return "texture_height_shadow"
    }

    /**
     * The same uid is returned for any args, so all instances share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    // Uniform type codes: 21 = float, 22 = vec2
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, getDefaultIntensity()))
        // A missing dampening falls back to 0, the same value that create stores.
        program.add("u_Dampening", 21, getFloat("dampening", args, 0f))
        // Each offset defaults to 1 on its own, so with neither set the direction is (1, 1);
        // create with offsetX = 2 and offsetY = -1 yields u_Direction = (2, -1).
        program.add("u_Direction", 22, floatArrayOf(getFloat("offset_x", args, 1f),
                getFloat("offset_y", args, 1f))
        )
    }

    companion object {
        val TAG: String = HeightShadowGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, offsetX: Float, offsetY: Float): Filter {
            val filter = HeightShadowGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("dampening", 0f);
            filter.setArg("offset_x", offsetX)
            filter.setArg("offset_y", offsetY)
            return filter
        }

    }
}
