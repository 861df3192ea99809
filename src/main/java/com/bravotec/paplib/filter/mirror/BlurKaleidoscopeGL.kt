/*
 * Configures a GL geometric-transform filter whose shader program file is
 * mirror_blur_kaleidoscope. completeProgram converts the perspective argument to a cotangent and
 * forwards blur, vignetting and offset unchanged as uniforms. create presets identity transforms,
 * except that the caller's scale becomes model_scale and blur starts at 50.
 */
package com.bravotec.paplib.filter.mirror

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class BlurKaleidoscopeGL : ImageGeomTransformGL() {
    override fun getName(): String = "mirror_blur_kaleidoscope"

    override fun getProgramFileName(): String = "mirror_blur_kaleidoscope"

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val perspective = getFloat("perspective", args, 0f)
        // cotangent of the perspective angle (radians)
        val c = Math.PI / 2 - perspective.toDouble()
        program.add("u_Perspective", 21, Math.tan(c).toFloat())

        // Each of these three defaults to 0 when absent, so a filter built without create renders
        // with no blur, whereas create sets 50.
        program.add("u_Blur", 21, getFloat("blur", args, 0f))
        program.add("u_Vignetting", 21, getFloat("vignetting", args, 0f))
        program.add("u_Offset", 21, getFloat("offset", args, 0f))
    }

    override fun copy(): Filter {
        val ret = BlurKaleidoscopeGL()
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // The result is the same for every instance and every args map, because uid lives in the
        // companion.
        return uid
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = BlurKaleidoscopeGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, scale: Float): Filter {
            // The caller's scale goes to model_scale, not tex_scale; every other transform
            // argument gets its identity value.
            val f = BlurKaleidoscopeGL()
            f.setArg("source", source)
            f.setArg("perspective", 0f)
            f.setArg("view_x", 0f)
            f.setArg("view_y", 0f)
            f.setArg("view_angle", 0f)
            f.setArg("view_scale", 1f)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_angle", 0f)
            f.setArg("model_scale", scale)
            f.setArg("tex_x", 0F)
            f.setArg("tex_y", 0F)
            f.setArg("tex_angle", 0F)
            f.setArg("tex_scale", 1F)
            f.setArg("aspect_ratio", 1F)
            f.setArg("blur", 50f)
            f.setArg("vignetting", 0f)
            f.setArg("offset", 0f)
            return f
        }
    }
}
