/*
 * Sets up a GL geometry filter drawn by the "light_spill" program. create() stores the source,
 * intensity, model placement, seed, regularity, dispersion, vignetting and a white colour as named
 * args. completeProgram later reads six of these back into uniforms and turns the colour int into
 * four floats. This class does not override doInverseModelTransform. copy() makes a new SpillLight
 * and passes it to copyChildren.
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

class SpillLight : ImageGeomTransformGL() {
    override fun getName(): String {
        return "light_spill";
    }

    override fun getProgramFileName(): String {
        return "light_spill";
    }

    override fun isIntensityBlendable(): Boolean {
        return true;
    }

    /**
     * Ignores args, so every instance shares the one id generated when the companion loads.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid;
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Defaults apply only to missing keys and differ from create(): dispersion is 30 here
        // versus 100 there, and regularity is 10 versus 50. Intensity falls back to
        // defaultIntensity.
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity));
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f));
        program.add("u_Dispersion", 21, getFloat("dispersion", args, 30f));
        program.add("u_Regularity", 21, getFloat("regularity", args, 10f));
        program.add("u_Vignetting", 21, getFloat("vignetting", args, 0f));
        // color1 is an Android ARGB int, white by default, converted by colorToFloat4 into four
        // floats before it is added.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)));
    }

    override fun copy(): Filter {
        val dst: Filter = SpillLight();
        copyChildren(dst);
        return dst;
    }

    companion object {
        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float): Filter {
            val transform = SpillLight();
            transform.setArg("source", source);
            transform.setArg("intensity", intensity);
            transform.setArg("model_x", 0f);
            transform.setArg("model_y", 0f);
            transform.setArg("model_scale", scale);
            transform.setArg("model_angle", 0f);
            transform.setArg("random_seed", 0f);
            transform.setArg("regularity", 50f);
            transform.setArg("dispersion", 100.0f);
            transform.setArg("vignetting", 0.0f);
            transform.setArg("color1", Color.WHITE);
            return transform;
        }

        internal var uid: Long = GLUtilities.generateUid();
        val TAG = SpillLight::class.java.toString();
    }
}
