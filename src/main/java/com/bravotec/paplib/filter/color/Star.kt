/*
 * Sets up a GL geometry filter that draws a star light with the "light_star" program and the
 * inverse model transform turned on. create() stores the source, intensity, balance, POWER, count,
 * regularity, colour and model placement as named args. completeProgram reads six of them back by
 * exact key, each with a default, and adds them as uniforms. Regularity is turned into variability
 * along the way. Every instance returns the same program id, and copy() passes a new Star to
 * copyChildren.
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

class Star : ImageGeomTransformGL() {
    override fun getName(): String {
        return "light_star";
    }

    override fun getProgramFileName(): String {
        return "light_star";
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
        program.add("u_Balance", 21, getFloat("balance", args, 0f));
        // The key is the upper-case "POWER", which matches what create() stores. A lower-case key
        // would miss and fall back to 0 instead of create()'s 10.
        program.add("u_Power", 21, getFloat("POWER", args, 0f));
        // Variability is 100 minus regularity, so the regularity of 100 from create() gives 0, and
        // a regularity of 40 would give 60.
        program.add("u_Variability", 21, 100 - getFloat("regularity", args, 100.0f));
        program.add("u_Count", 21, getFloat("count", args, 6.0f));
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)));
    }

    override fun copy(): Filter {
        val dst: Filter = Star();
        copyChildren(dst);
        return dst;
    }

    companion object {
        @JvmStatic
        fun create(source: Filter, count: Float, color: Int, intensity: Float, scale: Float): Filter {
            val transform = Star();
            transform.setArg("source", source);
            transform.setArg("intensity", intensity);
            transform.setArg("balance", 0f);
            // Must be spelled "POWER" exactly, because completeProgram looks up this key by that
            // spelling.
            transform.setArg("POWER", 10f);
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
        val TAG = Star::class.java.toString();
    }
}
