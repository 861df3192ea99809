/*
 * Renders a ripple effect directly instead of through the geometry-transform base. eval reads
 * size, offset and intensity, builds a texture matrix from the source aspect, loads the
 * distort_ripples shader from raw resources and runs it once through GLFrameBufferWorker at the
 * source size. Failures reported by the worker come back as an EvalException. An optional
 * per-instance LOG flag adds timing through Chrono.
 */
package com.bravotec.paplib.filter.distort

import android.graphics.Bitmap
import android.renderscript.Matrix3f

import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageTransform
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Chrono
import com.bravotec.util.Files
import com.bravotec.util.GLFrameBuffer
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.Generator
import com.bravotec.util.Log

import java.io.IOException
import java.util.HashMap

class RipplesGLOld : ImageTransform() {

    /**
     * Per-instance switch, false by default, that gates every log call and the Chrono timer in
     * eval.
     */
    internal var LOG = false

    override fun copy(): Filter {
        val copy = RipplesGLOld()
        copyChildren(copy)
        return copy
     }

    override fun getDefaultIntensity(): Float = 50.0f

    override fun isBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun eval(task: Task?,
                      source: Bitmap,
                      sx: Float,
                      sy: Float,
                      args: HashMap<String, Value>,
                      sha1sig: String,
                      evalContext: EvalContext): Bitmap {

        if (LOG) {
            Log.d(TAG, "GLTIME --------------------------------")
        }

        // chrono is created only when LOG is true, which is why each later use of !! sits inside a
        // LOG check.
        var chrono: Chrono? = if (LOG) Chrono("ripple:prep") else null
        if (LOG) {
            chrono!!.setPrefix("GLTIME ")
        }
        val size = getFloat("size", args, 0.75f)
        val x = getFloat("x", args, 0.0f)
        val y = getFloat("y", args, 0.0f)
        val intensity = getFloat("intensity", args, defaultIntensity)
        val width = source.width
        val height = source.height

        if (LOG) Log.d(TAG, "****** RipplesGLOld EVAL " + width + " " + height)

        // For a 200x100 source, aspect is 2, so the first scale is 0.25 horizontally and 0.5
        // vertically before the translate by (2, 1).
        val aspect = 1f*source.width/source.height
        val mat = Matrix3f()
        mat.scale(0.5f/aspect, 0.5f)
        mat.translate(aspect, 1f)
        // width and height come from the same source as aspect, so the ratio here is 1 and adj is
        // 1, leaving the matrix unchanged by the next scale.
        val adj = Math.min(1f, aspect/(1f*width/height))
        mat.scale(adj, adj)

        val matArray = mat.array

        // Wraps the raw-resource read in a Generator; an IOException while reading becomes a
        // RuntimeException naming the filter.
        val generator = Generator {
            val inputStream = evalContext.context.resources.openRawResource(
                    evalContext.context.resources.getIdentifier("distort_ripples", "raw", evalContext.context.packageName))
            try {
                Files.inputStreamToString(inputStream)
            } catch (e: IOException) {
                throw RuntimeException("Could not load shader program for " + name)
            }
        }
        val program = GLFrameBufferWorker.DefaultProgram(generator)
        program.setUid(uid)
        program.addTexture(0, source, matArray)
        program.add("u_Offset", 22, floatArrayOf(x, y))
        program.add("u_Scale", 21, size)
        program.add("u_Intensity", 21, intensity)
        if (LOG) {
            chrono!!.start("ripple:runProgram")
        }
        // Passes this instance's hash code as a string identifier and uses the source dimensions
        // as the output size.
        val result = GLFrameBufferWorker.runProgram(evalContext.task, hashCode().toString(), program, width, height)
        if (LOG) {
            chrono!!.start()
            chrono.logAll(TAG)
        }
        // An EvalException from the worker is rethrown as is; any other throwable is replaced by a
        // new EvalException constructed with no arguments.
        if (result.throwable != null) {
            if (result.throwable is EvalException) {
                throw (result.throwable as EvalException)
            } else throw EvalException()
        }
        return result.bitmap
    }

    override fun getName(): String {
        // This name differs from the ripples_gl name returned by RipplesGL.
        return "RipplesGL"
    }

    companion object {
        val TAG = RipplesGLOld::class.java.toString()

        internal var glFrameBuffer = GLFrameBuffer()

        internal var uid = GLUtilities.generateUid()

        fun create(source: Filter?
                   , tx: Float
                   , ty: Float
                   , scale: Float
                   , intensity: Float
                   , balance: Float): Filter {
            val ripplesgl = RipplesGLOld()
            ripplesgl.setArg("source", source)
            ripplesgl.setArg("size", Constant(scale))
            ripplesgl.setArg("x", Constant(tx))
            ripplesgl.setArg("y", Constant(ty))
            ripplesgl.setArg("intensity", Constant(intensity))
            ripplesgl.setArg("dampening", Constant(balance))
            return ripplesgl
        }
    }
}
