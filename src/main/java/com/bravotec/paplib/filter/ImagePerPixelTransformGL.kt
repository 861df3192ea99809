/*
 * Renders a filter on the GPU through one or more shader passes and returns the resulting bitmap.
 * eval runs preProcess, starts the frame buffer worker, then loops for as long as the pass handler
 * reports a pass ready. Each pass builds a program, sets the output size, source texture, optional
 * mask, antialiasing and locus uniforms, and lets the subclass add its own through
 * completeProgram. It then runs the program and feeds the output bitmap back in as the source of
 * the next pass. After the last pass, postProcess produces the result, and the companion registers
 * the shared main function that every per-pixel program includes.
 */
package com.bravotec.paplib.filter

import android.graphics.Bitmap
import android.renderscript.Matrix3f

import com.bravotec.gui.FluidSelector
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.engine.TaskCanceledException
import com.bravotec.paplib.ui.PapActivity
import com.bravotec.util.Chrono
import com.bravotec.util.Crash
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities
import com.bravotec.util.Generator
import com.bravotec.util.Log

import java.util.HashMap

abstract class ImagePerPixelTransformGL : ImageTransformGL() {
    companion object {
        /**
         * The body is empty on purpose: calling it forces the companion to initialize, which runs
         * the init block and registers the include before any program text that uses it is
         * generated.
         */
        fun initialize() {}

        init {
            // each sub-program requires this "main" function, which calls the function named by the
            // include and passes its result through "blend".
            GLUtilities.addInclude("mainPerPixel") { includeArgs: GLUtilities.IncludeArgs ->
                """
void main() {
    vec4 outc;
    outc = ${includeArgs.strings[0]}(v_OutCoordinate);
    gl_FragColor = blend(outc, v_OutCoordinate);
}"""
            }
        }
    }

    /**
     * Subclasses return true so that the source texture on unit 0 is added through addTextureNN
     * instead of addTexture.
     */
    open fun useNearestNeighborForTex0() : Boolean {
        return false
    }

    @Throws(EvalException::class)
    override fun eval(
        task: Task?, source: Bitmap?,
        sx: Float, sy: Float,
        args: HashMap<String, Value>, sha1sig : String,
        evalContext: EvalContext
    ): Bitmap {
        // source is a var because preProcess may replace it and every pass's output bitmap
        // replaces it again.
        var source = preProcess(task, source, args, evalContext)
        if (LOG) Log.d(TAG, "GLTIME --------------------------------")
        // chrono exists only when LOG is set, and every later use is guarded by the same flag,
        // which is what keeps the !! from failing.
        val chrono = if (LOG) Chrono("ImageGeomTransformGL:prep") else null
        if (LOG) chrono!!.setPrefix("GLTIME ")

        val context = evalContext.context
        GLFrameBufferWorker.start(context)
        val passHandler = getPassHandler()
        // The pass handler decides how many passes run: passReady is checked before each pass and
        // endPass is called only after a pass succeeds. If the first check fails, no program runs
        // and postProcess receives the preprocessed source.
        while (passHandler.passReady(args)) {
            val generator =
                Generator { getProgramString(args, evalContext, passHandler) }
            val programUid = passHandler.getProgramUid(args)
            val program = DefaultProgram(generator)
            program.uid = programUid

            // With no source both sides are -1, so the ratio is 1; an 800x600 source gives 1.333.
            val bitmapAspectRatio = (source?.getWidth() ?: -1).toFloat() / (source?.getHeight() ?: -1)
            val aspectRatio =
                getFloat("aspect_ratio", args, bitmapAspectRatio)
            // Missing width or height arguments are passed as -1, together with the source size,
            // the maximum bitmap size and the chosen aspect ratio.
            val outDim = getOutputDimensions(
                getInt("width", args, -1),
                getInt("height", args, -1),
                source?.getWidth() ?: -1, source?.getHeight() ?: -1,
                evalContext.maxBitmapSize, aspectRatio
            )
            val outWidth = outDim.width
            val outHeight = outDim.height

            // The ratio of the actual output size drives the fit of both the source and the mask
            // textures and is also sent as u_AspectRatio.
            val outAspectRatio = outWidth.toFloat() / outHeight.toFloat()
            program.add(
                    "u_outDim", 22,
                    floatArrayOf(outWidth.toFloat(), outHeight.toFloat())
            )

            if (source != null) {
                // use the ratios of both source and output to preserve the correct aspect ratio
                val fitTransform = getFitTransform(
                        bitmapAspectRatio, outAspectRatio,
                        0f, 0f, 1f, 0f
                )
                if( useNearestNeighborForTex0() )
                    program.addTextureNN(0, source, fitTransform.array)
                else
                    program.addTexture(0, source, fitTransform.array)
            }

            // if there is a source mask, set the needed uniform variables:
            val mask: Bitmap? = getBitmap("source mask", args, null)
            // The blend type stays 0 unless a mask is present and a blend_type argument is given.
            var blendType = 0
            if (mask != null) {
                val xLoc: Float =
                    getFloat("mask_x", args, 0f)
                val yLoc: Float =
                    getFloat("mask_y", args, 0f)
                val scale: Float =
                    getFloat("mask_scale", args, 1f)
                val angle: Float =
                    getFloat("mask_angle", args, 0f)
                // An invert_area of true sends 0 to u_InvertArea and false sends 1.
                val invert: Boolean = getBoolean("invert_area", args, false)

                val maskRatio = mask.width.toFloat() / mask.height.toFloat()
                // The mask goes on texture unit 8 and is fitted with its own offset, scale and
                // angle, taken from the mask_* arguments.
                program.addTexture(
                        8,
                        mask,
                        getFitTransform(
                        maskRatio, outAspectRatio, xLoc, yLoc,
                        scale, angle).array
                )
                program.add(
                        "u_InvertArea",
                        10, if (invert) 0 else 1
                )
                // blend_type may be a name, converted by MaskBlend.blendTypeToInt, or an Int used
                // as is; a value of any other type leaves 0.
                val bt = args["blend_type"]

                if (bt != null) {
                    if (bt.value is String) {
                        // blend type given by name
                        val s = bt.value as String
                        blendType = MaskBlend.blendTypeToInt(s)
                    } else if (bt.value is Int) blendType = bt.value as Int
                }
            }
            program.add(
                "u_AspectRatio",
                21, outAspectRatio
            )

            if (mask == null) blendType =
                0
            program.add("u_BlendType", 10, blendType)

            // Preview renders never antialias; otherwise 4 is used when the user setting is on and
            // 0 when it is off. Outside preview the context must be a PapActivity, or the cast
            // throws.
            val antialiasItersHiRes = if (evalContext.preview) 0 else (context as PapActivity).model.settings.useAntialiasing.let { if( it ) 4 else 0 }

            program.add("u_Antialias", 10, antialiasItersHiRes)

            // variables for locus filters, set to 0 if not a locus filter
            val locusMode = getInt("locus_mode", args, 0)
            program.add("u_LocusMode", 10, locusMode)
            if (locusMode != 0) {
                // For example, locus_mode 3 reads locus3_x, locus3_y, locus3_scale and
                // locus3_angle.
                val prefix = "locus" + locusMode + "_"
                val x: Float =
                    getFloat(prefix + "x", args, 0f)
                val y: Float =
                    getFloat(prefix + "y", args, 0f)
                val scale: Float =
                    getFloat(prefix + "scale", args, 1f)
                val angle: Float =
                    getFloat(prefix + "angle", args, 0f)

                var matrix: Matrix3f = ImageTransformGL.getTransform(x, y, scale, angle)

                // don't invert for locus modes 4 to 8:
                if (locusMode != 4 && locusMode != 5 && locusMode != 6 && locusMode != 7 && locusMode != 8) {
                    // Modes 1 to 3 and modes above 8 receive the inverse of the built transform.
                    matrix = ImageTransformGL.inverse(matrix)
                }
                program.add("u_LocusTransform", 33, matrix.array)
            }
            // The subclass hook runs after all the shared uniforms are set and receives the output
            // size as floats.
            completeProgram(program, args, outWidth.toFloat(), outHeight.toFloat(), evalContext)

            // now run the program
            if (LOG) chrono!!.start("ImageGeomTransformGL:runProgram")
            // 512 once no value has changed for two seconds, 256 otherwise
            val resize =  if( System.currentTimeMillis() - FluidSelector.timeOfLastValueChange > 2000 ) 512 else 256
            // The run gets the evaluation task, this object's hash code as a string, the program,
            // the output size, the resize value and bitmap output mode.
            val outputResult = GLFrameBufferWorker.runProgram3(
                evalContext.task,
                hashCode().toString(),
                program, outWidth, outHeight,
                resize,GLFrameBufferWorker.RunMode.BITMAP
            )

            if (LOG) chrono!!.start()
            if (LOG) {
                chrono!!.logAll(TAG)
            }

            // A cancellation is rethrown without logging. Any other failure is logged, and an
            // EvalException is rethrown as is while anything else is wrapped in a new
            // EvalException.
            if (outputResult.throwable != null) {
                val t = outputResult.throwable!!
                if(t is TaskCanceledException )
                    throw t
                Crash.logException(t)
                if( t is EvalException )
                    throw t
                throw EvalException()
            }

            source = (outputResult.bitmap)
            passHandler.endPass(args)
        }

        // A null result from postProcess becomes an EvalException, so eval never returns null.
        source = postProcess(task, source, args, evalContext)
        if( source == null )
            throw EvalException()

        return source
    }
}
