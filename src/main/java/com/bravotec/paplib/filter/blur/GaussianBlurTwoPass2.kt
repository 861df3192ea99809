/*
 * A two-pass blur driven by eval itself rather than by a pass handler. The first program renders
 * the source bitmap through "blur_quasi_gaussian_v" into a texture. The second program samples
 * that texture with "blur_quasi_gaussian_h" and renders into a bitmap, which postProcess finishes.
 * Both passes share the output size, view transform, fitted texture transform, aspect ratio and
 * intensity. The two runs use a smaller tile size while the selector was changed recently.
 * Failures in either pass are handled the same way: cancellation passes through, and anything else
 * is logged and rethrown as EvalException.
 */
package com.bravotec.paplib.filter.blur

import android.graphics.Bitmap

import com.bravotec.gui.FluidSelector
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.engine.TaskCanceledException
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Chrono
import com.bravotec.util.Crash
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.Generator
import com.bravotec.util.Log

import java.util.HashMap

class GaussianBlurTwoPass2 : ImageTransformGL() {

    override fun getName(): String = "quasi_gaussian_blur_2pass2"

    override fun getProgramFileName(): String = "blur_quasi_gaussian2"

    override fun isIntensityBlendable(): Boolean = false

    override fun isBlendable(): Boolean = true

    /**
     * Tile edge passed to runProgram3; eval uses half of it, 256, while the selector is still
     * being changed.
     */
    fun getTileSize() : Int {
        return 512
    }

    @Throws(TaskCanceledException::class, EvalException::class)
    override fun eval(task: Task?, source: Bitmap?, sx: Float, sy: Float, args: HashMap<String, Value>, sha1sig: String, evalContext: EvalContext): Bitmap {
        if (LOG) Log.d(TAG, "GLTIME --------------------------------");
        // Timing exists only when LOG is set; every chrono!! below sits behind the same flag, so
        // the null is never dereferenced.
        val chrono = if (LOG) { Chrono("ImageGeomTransformGL:prep") } else null
        if (LOG) chrono!!.setPrefix("GLTIME ");
        GLFrameBufferWorker.start(evalContext.context)
        // The Generator defers reading the shader file until the worker asks for the source.
        var program = GLFrameBufferWorker.DefaultProgram(Generator {
            getProgramStringFromFile(evalContext, "blur_quasi_gaussian_v")
        })
        program.setUid(uidV)
        // A null source gives -1 for both sizes, so ratio becomes -1/-1 = 1.0 and no texture is
        // bound.
        val h = source?.height ?: -1
        val w = source?.width ?: -1
        val sw = w.toFloat()
        val sh = h.toFloat()
        // For example, a 1920x1080 bitmap gives a ratio of about 1.78, used for both fit-transform
        // aspect arguments.
        val ratio = sw / sh
        program.add("u_outDim", 22, floatArrayOf(sw, sh))
        val x = getFloat("view_x", args, 0f)
        val y = getFloat("view_y", args, 0f)
        val scale = getFloat("view_scale", args, 1f)
        val angle = getFloat("view_angle", args, 0f)
        // When the view args are absent, the defaults are 0, 0, scale 1 and angle 0.
        val viewTrans = getTransform(x, y, scale, angle)
        program.add("u_ViewTransform", 33, viewTrans.array)
        source?.let {
            val tcx = getFloat("tex_x", args, 0f)
            val tcy = getFloat("tex_y", args, 0f)
            val tcscale = getFloat("tex_scale", args, 1f)
            val tcangle = getFloat("tex_angle", args, 0f)
            val texTrans = getFitTransform(ratio, ratio, tcx, tcy, tcscale, tcangle)
            program.addTexture(0, it , texTrans.array)
        }
        program.add("u_AspectRatio", 21, ratio)
        val intensity = getFloat("intensity", args, 0.0f)
        program.add("u_Intensity", 21, intensity)

        if (LOG) chrono!!.start("ImageGeomTransformGL:runProgram")

        // If the last selector change was more than 2000 ms ago the tile is 512; a change 500 ms
        // ago gives 256.
        val tileSize = if (System.currentTimeMillis() - FluidSelector.timeOfLastValueChange > 2000L) {
            getTileSize()
        }else {
            getTileSize() / 2
        }
        // TEXTURE mode returns the first result as a texture id (res1.texId), which the second
        // pass binds directly.
        var runMode = GLFrameBufferWorker.RunMode.TEXTURE
        val res1 = GLFrameBufferWorker.runProgram3(
                evalContext.task, hashCode().toString(),
                program,
                w, h, tileSize, runMode)

        if (LOG) chrono!!.start()

        if (LOG) chrono!!.logAll(TAG)

        // Cancellation is rethrown first so it is not logged as a crash. Any other throwable is
        // logged, and anything that is not already an EvalException is replaced by a new
        // EvalException.
        res1.throwable?.let {
            if (it is TaskCanceledException)
                throw it
            Crash.logException(it)
            if (it is EvalException)
                throw it
            else
                throw EvalException()
        }
        val tex1 = res1.texId
        // fboId is used only by readUnlock, and only in FBO run mode.
        val fbo = res1.fboId
        program = GLFrameBufferWorker.DefaultProgram(Generator {
            getProgramStringFromFile(evalContext, "blur_quasi_gaussian_h")
        })
        program.setUid(uidH)
        program.add("u_outDim", 22, floatArrayOf(sw, sh))
        program.add("u_ViewTransform", 33,  viewTrans.array)
        // Recomputed from the same args, so the second pass gets the same texture transform as the
        // first.
        val tcx = getFloat("tex_x", args, 0f)
        val tcy = getFloat("tex_y", args, 0f)
        val tcscale = getFloat("tex_scale", args, 1f)
        val tcangle = getFloat("tex_angle", args, 0f)
        val texTrans = getFitTransform(ratio, ratio, tcx, tcy, tcscale, tcangle)
        // Binds the first pass's texture by id, together with its w by h size, in place of a
        // bitmap.
        program.addInMemTexture(0, tex1, texTrans.array, w, h)

        program.add("u_AspectRatio", 21, ratio)
        program.add("u_Intensity", 21, intensity)

        if (LOG) chrono!!.start("ImageGeomTransformGL:runProgram")
        // BITMAP mode makes the final result come back as res2.bitmap for postProcess.
        val res2 = GLFrameBufferWorker.runProgram3(
                evalContext.task, hashCode().toString(),
                program, w, h, tileSize,
                GLFrameBufferWorker.RunMode.BITMAP)

        // runMode is set to TEXTURE above, so this unlock runs only if that setting changes to
        // FBO.
        if (runMode == GLFrameBufferWorker.RunMode.FBO) {
            GLFrameBufferWorker.readUnlock(fbo)
        }
        if (LOG) chrono!!.start()


        if (LOG) chrono!!.logAll(TAG)

        // Same error rule as the first pass.
        res2.throwable?.let {
            if (it is TaskCanceledException)
                throw it
            Crash.logException(it)
            throw if (it !is EvalException)
                EvalException()
            else
                it
        }

        // Post-process the result of the second pass
        val results = postProcess(task, res2.bitmap, args, evalContext) ?: throw EvalException()
        return results
    }

    override fun copy(): Filter {
        val copy = GaussianBlurTwoPass2()
        copyChildren(copy)
        return copy
    }

    /**
     * The first (vertical-resource) program's uid, matching the uid set on the first pass in eval.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uidV
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        TODO("not implemented")
    }

    companion object {

        /**
         * uidH keys the second-pass program and uidV the first, as set in eval.
         */
        internal var uidH : Long = GLUtilities.generateUid()
        internal var uidV : Long = GLUtilities.generateUid()

        val TAG: String = GaussianBlurOnePass::class.java.toString()

        /**
         * Factory that sets only the source and intensity args; all other args fall back to eval's
         * defaults.
         */
        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val filter = GaussianBlurTwoPass2()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            return filter
        }
    }
}
