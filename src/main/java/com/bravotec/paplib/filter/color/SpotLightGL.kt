/*
 * Sets up a GL geometry filter drawn by the "light_spot" program with the inverse model transform
 * turned on. create() stores the source, intensity, count, colour, a regularity of 100 and the
 * model placement as named args. At draw time, completeProgram reads intensity, count and colour
 * back by key and turns regularity into a variability uniform. All instances share one program id,
 * and copy() passes a new instance to copyChildren.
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

class SpotLightGL : ImageGeomTransformGL() {
    override fun getName(): String {
        return "spot_light_gl";
    }

    override fun getProgramFileName(): String {
        return "light_spot";
    }

    override fun isIntensityBlendable(): Boolean {
        return true;
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid;
    }

    override fun doInverseModelTransform(): Boolean {
        return true;
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 100f));
        // Regularity is inverted into variability: 100 gives 0 and 70 gives 30. create() always
        // stores 100, so a filter from it starts with variability 0.
        program.add("u_Variability", 21, 100 - getFloat("regularity", args, 100.0f));
        program.add("u_Count", 21, getFloat("count", args, 6.0f));
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)));
    }

    override fun copy(): Filter {
        val dst: Filter = SpotLightGL();
        copyChildren(dst);
        return dst;
    }

    companion object {
        @JvmStatic
        fun create(source: Filter, count: Float, color: Int, intensity: Float, scale: Float): Filter {
            val transform = SpotLightGL();
            transform.setArg("source", source);
            transform.setArg("intensity", intensity);
            transform.setArg("count", count);
            transform.setArg("regularity", 100.0f);
            transform.setArg("color1", color);
            transform.setArg("model_x", 0f);
            transform.setArg("model_y", 0f);
            transform.setArg("model_scale", scale);
            transform.setArg("model_angle", 0f);
            return transform;
        }

        internal var uid: Long = GLUtilities.generateUid();
        val TAG = SpotLightGL::class.java.toString();
    }
}
