/*
 * Feeds the glitch_iterated_ripples GL program its uniforms from a filter's argument map, using
 * ImageGeomTransformGL for geometry. create stores the source, the model position and scale, and
 * the effect settings. completeProgram reads them back with fallbacks and adds four floats plus
 * one colour converted to four floats. All instances share the uid generated when the companion
 * loads.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class IteratedRipplesGL : ImageGeomTransformGL()
{
    override fun getName(): String = "glitch_iterated_ripples"

    override fun getProgramFileName(): String = "glitch_iterated_ripples"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val dampening = getFloat("dampening", args, 0f)
        val intensity = getFloat("intensity", args, defaultIntensity)
        // The fallbacks here are count 20, tolerance 100 and black. create always writes tolerance
        // 100 and black, so these defaults matter only for args set some other way.
        val count = getFloat("count", args, 20f)
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Count", 21, count)
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 100f))
        program.add("u_Color", 24, colorToFloat4(getInt("color1", args, Color.BLACK)))
    }

    override fun copy(): Filter {
        val r = IteratedRipplesGL()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = IteratedRipplesGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()

        /**
         * Wraps each setting in Constant except source and count, which go in as given. Tolerance
         * and colour are fixed at 100 and black rather than taken as parameters.
         */
        @JvmStatic fun create(source: Filter?, tx: Float, ty: Float, scale: Float, count: Float, intensity: Float, dampening: Float): Filter {
            val r = IteratedRipplesGL()
            r.setArg("source", source)
            r.setArg("count", count)
            r.setArg("model_scale", Constant(scale))
            r.setArg("model_x", Constant(tx))
            r.setArg("model_y", Constant(ty))
            r.setArg("intensity", Constant(intensity))
            r.setArg("dampening", Constant(dampening))
            r.setArg("tolerance", Constant(100f))
            r.setArg("color1", Constant(Color.BLACK))
            r.initLocusFields()
            return r
        }
    }
}
