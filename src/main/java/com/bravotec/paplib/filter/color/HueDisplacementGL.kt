/*
 * Sets up a GPU hue-displacement effect on a geometrically transformed source. completeProgram
 * binds intensity, phase, distortion and saturation as uniforms. When a second bitmap, "source2",
 * can be resolved, it also binds that bitmap as texture 1 with a matrix that fits its aspect ratio
 * to the output's. The three create overloads fill the same set of arguments and differ only in
 * where source2 comes from and whether model_scale is given. Every instance uses the companion uid
 * as its program id.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.Throws

class HueDisplacementGL : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val intensity = getFloat("intensity", args, defaultIntensity)
        val phase = getFloat("phase", args, 0.0f)
        val distortion = getFloat("distortion", args, 0.0f)
        val saturation = getFloat("saturation", args, 50f)
        // Intensity is squared and then scaled by 0.01, so the uniform grows quadratically: 10
        // becomes 1, 50 becomes 25 and 100 stays 100.
        program.add("u_Intensity", 21, intensity * intensity * 0.01f)
        program.add("u_Phase", 21, phase)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Saturation", 21, saturation)
        // If there is no source2 bitmap, the rest of the method is skipped and no texture 1 is
        // added.
        val i2 = getBitmap("source2", args, null)
        if (i2 != null) {
            // Each ratio is width over height. For example, a 1920x1080 source2 gives about 1.78
            // against 1.0 for a 1000x1000 output, and getFitTransform takes both ratios to build
            // the matrix for texture unit 1.
            val aspect2 = i2.width / i2.height.toFloat()
            val aspect = outWidth / outHeight
            val transform =
                ImageTransformGL.getFitTransform(aspect2, aspect, 0f, 0f, 1f, 0f).array
            program.addTexture(1, i2, transform)
        }
    }

    override fun copy(): Filter {
        val f = HueDisplacementGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "huedisplacement_gl"
    }

    override fun getProgramFileName(): String {
        return "color_huedisplacement"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = HueDisplacementGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()

        /**
         * Uses the source itself as the displacement map.
         */
        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val f = HueDisplacementGL()
            f.setArg("source", source)
            f.setArg("source2", source)
            f.setArg("intensity", intensity)
            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_scale", 1.0f)
            f.setArg("model_angle", 0.0f)
            f.setArg("phase", 0.0f)
            f.setArg("saturation", 50.0f)
            f.setArg("distortion", 0.0f)
            return f
        }

        /**
         * Uses the same defaults as the single-source version but takes source2 as a separate
         * filter.
         */
        @JvmStatic
        fun create(source: Filter?, source2: Filter?, intensity: Float): Filter {
            val f = HueDisplacementGL()
            f.setArg("source", source)
            f.setArg("source2", source2)
            f.setArg("intensity", intensity)
            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_scale", 1.0f)
            f.setArg("model_angle", 0.0f)
            f.setArg("phase", 0.0f)
            f.setArg("saturation", 50.0f)
            f.setArg("distortion", 0.0f)
            return f
        }

        /**
         * The extra scale goes into model_scale, which the other overloads fix at 1.
         */
        @JvmStatic
        fun create(source: Filter?, source2: Filter?, intensity: Float, scale: Float): Filter {
            val f = HueDisplacementGL()
            f.setArg("source", source)
            f.setArg("source2", source2)
            f.setArg("intensity", intensity)
            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_scale", scale)
            f.setArg("model_angle", 0.0f)
            f.setArg("phase", 0.0f)
            f.setArg("saturation", 50.0f)
            f.setArg("distortion", 0.0f)
            return f
        }
    }


}
