/*
 * Sets up a GL geometry filter that draws a rainbow light with the "light_rainbow" program.
 * create() stores the source, intensity, thickness, angle and model placement as named args. At
 * draw time, completeProgram reads four of those args back by key, each with its own default, and
 * adds them as uniforms. The model_* args are not read anywhere in this class. All instances
 * report one shared program id, and copy() builds a new instance and passes it to copyChildren.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

class RainbowLightGL : ImageGeomTransformGL() {
    override fun getName(): String {
        return "rainbow_light_gl";
    }

    override fun getProgramFileName(): String {
        return "light_rainbow";
    }

    override fun isIntensityBlendable(): Boolean {
        return true;
    }

    /**
     * Ignores args and returns the single id made when the companion loads, so every
     * RainbowLightGL shares one program id whatever its settings.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid;
    }

    override fun doInverseModelTransform(): Boolean {
        return true;
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Each uniform uses its default only when its key is unset. Thickness defaults to 50 here,
        // but create() stores 33.
        program.add("u_Intensity", 21, getFloat("intensity", args, 100.0f));
        program.add("u_Dampening", 21, getFloat("dampening", args, 0.0f));
        program.add("u_LightAngle", 21, getFloat("light_source_angle", args, 0.0f));
        program.add("u_Thickness", 21, getFloat("thickness", args, 50.0f));
    }

    override fun copy(): Filter {
        val dst: Filter = RainbowLightGL();
        copyChildren(dst);
        return dst;
    }

    companion object {
        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float): Filter {
            val transform = RainbowLightGL();
            transform.setArg("source", source);
            transform.setArg("intensity", intensity);
            transform.setArg("thickness", 33.0f);
            transform.setArg("dampening", 0f);
            // The angle is stored as the Double 2*PI (about 6.283), unlike the Float args around
            // it, and reaches u_LightAngle through getFloat.
            transform.setArg("light_source_angle", 2 * Math.PI);
            transform.setArg("model_x", 0f);
            transform.setArg("model_y", 0f);
            transform.setArg("model_scale", scale);
            transform.setArg("model_angle", 0f);
            return transform;
        }

        internal var uid: Long = GLUtilities.generateUid();
        val TAG = RainbowLightGL::class.java.toString();
    }
}
