/*
 * Passes a hue, a tolerance, a hardness and two saturation values to a per-pixel GL shader loaded
 * from "color_per_hue_saturation". The static create method stores the source and these five
 * settings as named arguments. When the program is built, completeProgram reads each setting back
 * under the same key and uploads it as a float uniform.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

class PerHueSaturationGL : ImagePerPixelTransformGL() {

    override fun getName(): String {
        return "per_hue_saturation_gl"
    }

    override fun getProgramFileName(): String {
        return "color_per_hue_saturation"
    }

    /**
     * Returns the one companion uid whatever the arguments, so the id never changes with the
     * settings or the instance.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        return PerHueSaturationGL().also { filter -> copyChildren(filter) }
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing argument falls back to 0, so a filter built without create gets hue 0 and both
        // saturation uniforms 0.
        program.add("u_Hue", 21, getFloat("hue", args, 0f))
        program.add("u_Hardness", 21, getFloat("hardness", args, 0f))
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 0f))
        program.add("u_SaturationIn", 21, getFloat("saturation", args, 0f))
        // The key "saturation2" feeds u_SaturationOut, and create stores saturationOut under that
        // key, so the two keys must stay in step.
        program.add("u_SaturationOut", 21, getFloat("saturation2", args, 0f))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = PerHueSaturationGL::class.java.toString()

        /**
         * The parameter list puts tolerance before hardness, so positional callers must follow
         * that order even though the setArg calls run the other way.
         */
        @JvmStatic fun create(source: Filter?,
                   hue: Float,
                   saturationIn: Float,
                   saturationOut: Float,
                   tolerance: Float,
                   hardness: Float): Filter {
            val gl = PerHueSaturationGL()
            gl.setArg("source", source)
            gl.setArg("hue", hue)
            gl.setArg("saturation", saturationIn)
            gl.setArg("saturation2", saturationOut)
            gl.setArg("hardness", hardness)
            gl.setArg("tolerance", tolerance)
            return gl
        }
    }

}
