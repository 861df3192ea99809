/*
 * Sets up a per-pixel GL smoothing filter run by the "color_smooth" program, which samples its
 * first texture with nearest-neighbour lookup. One factory stores a "radius" arg and the other an
 * "intensity" arg, and both set dampening to 20. completeProgram accepts either key: intensity is
 * used first, then radius, then 0. The chosen value becomes u_Radius, and a sample count derived
 * from it is only written to the debug log.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.Log

class SmoothGL : ImagePerPixelTransformGL() {
    override fun getName(): String {
        return "color_smooth";
    }

    override fun getProgramFileName(): String {
        return "color_smooth";
    }

    override fun isIntensityBlendable(): Boolean {
        return true;
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid;
    }

    override fun useNearestNeighborForTex0(): Boolean {
        return true;
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The lookup order matters. A filter from create() has no intensity key, so its radius is
        // used, while one from createWithIntensity uses intensity.
        val intensity = getFloat("intensity", args, getFloat("radius", args, 0f));
        program.add("u_Radius", 21, intensity);
        program.add("u_Dampening", 21, getFloat("dampening", args, 20.0f));

        // Example: outHeight 1000 gives onePixel 0.002, and intensity 50 gives radius 50*0.01*0.05
        // = 0.025 and numItem ceil(12.5)+1 = 14. If outHeight is 0, onePixel becomes infinite and
        // numItem comes out as 1. These values go only to the log line below.
        val onePixel = 2.0 / outHeight;
        val radius = intensity * 0.01 * 0.05;
        val numItem = Math.ceil((radius / onePixel)) + 1;

        Log.d(TAG, "##### MEDIANT at pixel=${onePixel} r=${radius} and n=${numItem}");
    }

    override fun copy(): Filter {
        val dst: Filter = SmoothGL();
        copyChildren(dst);
        return dst;
    }

    companion object {
        @JvmStatic
        fun create(source: Filter, radius: Float): Filter {
            val transform = SmoothGL();
            transform.setArg("source", source);
            transform.setArg("radius", radius);
            transform.setArg("dampening", 20.0f);
            return transform;
        }

        @JvmStatic
        fun createWithIntensity(source: Filter, intensity: Float): Filter {
            val transform = SmoothGL();
            transform.setArg("source", source);
            transform.setArg("intensity", intensity);
            transform.setArg("dampening", 20.0f);
            return transform;
        }

        internal var uid: Long = GLUtilities.generateUid();
        val TAG = SmoothGL::class.java.toString();
    }
}
