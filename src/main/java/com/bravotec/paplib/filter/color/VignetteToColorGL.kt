/*
 * Configures a GL vignette that shades an image toward a single color. create stores intensity,
 * color and a model placement under named keys. completeProgram reads intensity, hardness and
 * color back into uniforms, and every instance shares one program id.
 */
package com.bravotec.paplib.filter.color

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

class VignetteToColorGL : ImageGeomTransformGL() {
    override fun getProgramFileName(): String {
            return "vignette_tocolor"
        }

    override fun getName(): String = "vignette_tocolor"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    public override fun doInverseModelTransform(): Boolean {
        return true
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    public override fun copy(): Filter {
        var copy: Filter = VignetteToColorGL()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Missing keys fall back to intensity 100, hardness 50 and Color.GRAY. The color is read
        // from the key "color1", which is where create stores its color argument.
        program.add("u_Intensity", 21, getFloat("intensity", args, 100.0f))
        program.add("u_Hardness", 21, getFloat("hardness", args, 50.0f))
        program.add("u_Color", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
    }

    companion object {
        val TAG: String = VignetteToColorGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()
        @JvmStatic
        fun create(
            source: Filter?,
            intensity: Float,
            color: Int,
            scale: Float
        ): Filter {
            val filter = VignetteToColorGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            // Hardness is not a parameter of create and is always set to 50, the same value
            // completeProgram uses when the key is absent.
            filter.setArg("hardness", 50.0f)
            filter.setArg("color1", color)
            // The offset is pinned to zero and only the scale comes from the caller. This class's
            // completeProgram reads none of these model_* keys.
            filter.setArg("model_x", 0.0f)
            filter.setArg("model_y", 0.0f)
            filter.setArg("model_scale", scale)
            return filter
        }
    }
}
