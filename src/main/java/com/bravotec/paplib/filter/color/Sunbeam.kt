/*
 * Sets up a GL geometry filter that draws sunbeams with the "light_sunbeam" program. create()
 * stores the source, intensity, dampening, a normalize of 0, the colour and the model placement as
 * named args. completeProgram reads four of them back with defaults and adds them as uniforms,
 * with the colour converted to four floats. It also shares one program id across all instances,
 * and copy() passes a new Sunbeam to copyChildren.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

class Sunbeam : ImageGeomTransformGL() {
    override fun getName(): String {
        return "light_sunbeam";
    }

    override fun getProgramFileName(): String {
        return "light_sunbeam";
    }

    override fun isIntensityBlendable(): Boolean {
        return true;
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid;
    }

    /**
     * Returns false, while RainbowLightGL, SpotLightGL and Star return true here.
     */
    override fun doInverseModelTransform(): Boolean {
        return false;
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 100f));
        // Dampening falls back to 100 when unset; create() stores the value it is given.
        program.add("u_Dampening", 21, getFloat("dampening", args, 100f));
        // create() stores 0, so the default of 100 applies only when the normalize key was never
        // set.
        program.add("u_Normalize", 21, getFloat("normalize", args, 100f));
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)));
    }

    override fun copy(): Filter {
        val dst: Filter = Sunbeam();
        copyChildren(dst);
        return dst;
    }

    companion object {
        @JvmStatic
        fun create(source: Filter, color: Int, intensity: Float, dampening: Float, scale: Float): Filter {
            val transform = Sunbeam();
            transform.setArg("source", source);
            transform.setArg("intensity", intensity);
            transform.setArg("dampening", dampening);
            transform.setArg("normalize", 0f);
            transform.setArg("color1", color);
            transform.setArg("model_x", 0f);
            transform.setArg("model_y", 0f);
            transform.setArg("model_scale", scale);
            transform.setArg("model_angle", 0f);
            return transform;
        }

        internal var uid: Long = GLUtilities.generateUid();
        val TAG = Sunbeam::class.java.toString();
    }
}
