/*
 * Blurs a source bitmap with the blur_quasi_gaussian2 shader, building the GL program inside eval
 * rather than through the member completeProgram hook. eval starts the frame buffer worker, then
 * binds the output size, a view transform and the source texture transform from args. A local
 * helper adds aspect ratio and intensity, and the program is then rendered in tiles by
 * runProgram3. If the run fails, the error is rethrown as is when it is a cancellation or an
 * EvalException and is replaced by a new EvalException otherwise. A successful bitmap passes
 * through postProcess before it is returned.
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

/*
 * Renders the quasi-gaussian blur program in tiles; the tile size is halved
 * while a value has changed within the last two seconds.
 */
class GaussianBlurOnePass2 : ImageTransformGL() {
    override fun isBlendable(): Boolean = true

    override fun getName(): String = "quasi_gaussian_blur_1pass"

    override fun getProgramFileName(): String = "blur_quasi_gaussian2"

    override fun copy(): Filter {
        val ret = GaussianBlurOnePass2()
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    @Throws(EvalException::class)
    override fun eval(
        task: Task?,
        source: Bitmap?,
        sx: Float, sy: Float,
        args: HashMap<String, Value>,
        sha1sig: String,
        evalContext: EvalContext
    ): Bitmap {

        // This is a local helper: the four-argument call below can only match it, not the
        // five-argument member override.
        fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                            outWidth: Float, outHeight: Float) {
            // For a 1920x1080 output this is 1920/1080 ≈ 1.78; with no source both dimensions are
            // -1 and the ratio is 1.
            val aspect: Float = outWidth / outHeight
            // 21: float uniform
            program.add("u_AspectRatio", 21, aspect)
            program.add(
                "u_Intensity", 21,
                Filter.getFloat("intensity", args, 0f)
            )
        }

        if (LOG) Log.d(TAG, "GLTIME --------------------------------")
        var chrono: Chrono? = null
        // chrono stays null unless LOG holds, so the later chrono!! calls depend on LOG also being
        // true at those points.
        if (LOG) {
            chrono = Chrono("ImageGeomTransformGL:prep")
            chrono.setPrefix("GLTIME ")
        }
        GLFrameBufferWorker.start(evalContext.context)
        // The shader text comes from the file named by getProgramFileName, read through
        // evalContext.
        val generator = Generator { getProgramStringFromFile(evalContext, getProgramFileName()) }
        val program = GLFrameBufferWorker.DefaultProgram(generator)
        // Tagging the program with the shared companion uid gives every instance one program
        // identity.
        program.uid = uid

        // With a null source, width and height fall back to -1, and that value flows into
        // u_outDim, the aspect ratio and the size passed to runProgram3.
        val sbw = source?.width ?: -1
        val sbh = source?.height ?: -1
        val xform: FloatArray
        val outx = sbw.toFloat()
        val outy = sbh.toFloat()
        val asout = outx / outy // aspect ratio of output
        // 22: vec2 uniform, 33: mat3 uniform
        program.add("u_outDim", 22, floatArrayOf(outx.toFloat(), outy.toFloat()))
        // When the view args are absent they default to offset 0, scale 1 and angle 0.
        xform = getTransform(
            Filter.getFloat("view_x", args, 0f),
            Filter.getFloat("view_y", args, 0f),
            Filter.getFloat("view_scale", args, 1f),
            Filter.getFloat("view_angle", args, 0f)
        ).array
        program.add("u_ViewTransform", 33, xform)
        if (source != null) {
            val fbxform: FloatArray
            val fbx = Filter.getFloat("tex_x", args, 0f)
            val fby = Filter.getFloat("tex_y", args, 0f)
            val fbscale = Filter.getFloat("tex_scale", args, 1f)
            val fbangle = Filter.getFloat("tex_angle", args, 0f)
            // Both aspect parameters get asout, which equals the source's own aspect because the
            // output takes the source's dimensions.
            fbxform = ImageTransformGL.getFitTransform(asout, asout, fbx, fby, fbscale, fbangle).array
            // The texture goes into slot 0 only when a source exists; otherwise the program runs
            // with no texture attached.
            program.addTexture(0, source, fbxform)
        }
        completeProgram(program, args, outx, outy)
        if (LOG) chrono!!.start("ImageGeomTransformGL:runProgram")

        // Example: a value changed 1500 ms ago gives 512/2 = 256-pixel tiles, and exactly 2000 ms
        // also halves the size; only after more than 2000 ms is the full 512 used.
        val tsize = if (System.currentTimeMillis() - FluidSelector.timeOfLastValueChange > 2000L)
            getTileSize()
        else
            getTileSize()/2

        // The task comes from evalContext, not from the task parameter, which is only passed on to
        // postProcess.
        val result = GLFrameBufferWorker.runProgram3(evalContext.task,
            hashCode().toString(), program,
            sbw, sbh, tsize, GLFrameBufferWorker.RunMode.BITMAP)
        if (LOG) chrono!!.start()

        if (LOG) chrono!!.logAll(TAG)

        val throwable = result.throwable
        if (throwable != null) {
            // Cancellation is rethrown before Crash logging, so canceled runs are never logged as
            // crashes.
            if (throwable is TaskCanceledException) throw throwable
            Crash.logException(throwable)

            // Other failures are logged first; an EvalException is rethrown unchanged, and
            // anything else is replaced by a plain EvalException that does not carry the original
            // cause.
            if (throwable is EvalException) throw throwable

            throw EvalException()
        }

        val ret = postProcess(task, result.bitmap, args, evalContext)
        if (ret != null) {

            return ret
        }
        // A null result from postProcess is reported as an evaluation failure.
        throw EvalException()
    }

    /**
     * Base tile edge in pixels, which eval halves during recent edits.
     */
    fun getTileSize(): Int {
        return 512
    }

    override fun isIntensityBlendable(): Boolean = false

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
       TODO("not implemented")
    }

    companion object {
        /**
         * Generated once for the class and shared by all instances and their copies.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GaussianBlurOnePass::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val ret = GaussianBlurOnePass2()
            ret.setArg("source", source)
            ret.setArg("intensity", intensity)
            return ret
        }
    }
}
