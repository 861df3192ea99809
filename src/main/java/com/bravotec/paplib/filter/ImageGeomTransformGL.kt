/*
 * Base for GL filters that preprocess the input, then run shader passes for as long as a pass
 * handler allows. Each pass builds a program whose uniforms hold the output size, the view, model
 * and texture transforms, an optional mask, antialiasing and an optional locus transform. The
 * program is rendered in tiles to a bitmap that feeds the next pass, and the final result goes
 * through postProcess. Subclasses steer this through the open hooks and completeProgram.
 */
package com.bravotec.paplib.filter

import android.graphics.Bitmap
import com.bravotec.gui.FluidSelector
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.engine.TaskCanceledException
import com.bravotec.paplib.ui.PapActivity
import com.bravotec.util.Chrono
import com.bravotec.util.Crash
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.Log

abstract class ImageGeomTransformGL : ImageTransformGL() {

    open fun blurSourceAsSource2(): Boolean = false

    /**
     * Whether the model transform is inverted before it is passed to the shader.
     */
    open fun doInverseModelTransform(): Boolean = false

    /**
     * When true, the inverse sent is of the already possibly inverted transform, so with
     * doInverseModelTransform also true u_InverseModelTransform holds the plain transform.
     */
    open fun supplyInverseModelTransform(): Boolean = false

    open fun supplyInverseViewTransform(): Boolean = false

    /**
     * Halved to 256 by default while values are still changing.
     */
    open fun getTileSize(): Int = 512

    /**
     * When false the source texture is added in repeat mode.
     */
    open fun mirrorTexture(): Boolean = true

    /**
     * A TaskCanceledException from rendering propagates unchanged; other failures, and a null
     * postProcess result, end as EvalException.
     */
    @Throws(EvalException::class)
    override fun eval(task: Task?, source: Bitmap?, sx: Float, sy: Float,
                      args: HashMap<String, Value>, sha1sig: String, evalContext: EvalContext): Bitmap {

        val bitmapIn = preProcess(task, source, args, evalContext)

        if (LOG)
            Log.d(ImageTransform.TAG, "GLTIME --------------------------------")
        val c = if (LOG) Chrono("ImageGeomTransformGL:prep")
                    else null
        if (LOG)
            c!!.setPrefix("GLTIME ")

        // The GL worker is started before any program is built or run.
        GLFrameBufferWorker.start(evalContext.context)

        // Carries each pass's output into the next; if no pass runs, postProcess receives the
        // preprocessed bitmap.
        var bitmap: Bitmap? = bitmapIn

        val passHandler = getPassHandler()
        while (passHandler.passReady(args)) {

            // -----------------------------------------------------
            // Setup inputs (texture)
            // -----------------------------------------------------

            val p = GLFrameBufferWorker.DefaultProgram({ getProgramString(args, evalContext, passHandler) })
            // The program source is supplied lazily and its uid comes from the pass handler, both
            // per pass.
            p.uid = passHandler.getProgramUid(args)

            // Without an input, -1 sizes give an input aspect ratio of -1/-1 = 1.
            val sw = if (bitmap == null) -1f else bitmap.width.toFloat()
            val sh = if (bitmap == null) -1f else bitmap.height.toFloat()
            val inputAspectRatio = sw / sh

            // An "aspect_ratio" argument overrides the input's ratio before borders are applied.
            val ar = getFloat("aspect_ratio", args, inputAspectRatio)
            val externalBorders = getExternalBorders(args)
            val externalAspectRatio = getAspectRatio(ar, sw, sh, externalBorders)

            // Width and height arguments default to -1 and are resolved together with the source
            // size, the maximum bitmap size and the external aspect ratio.
            val dim = getOutputDimensions(
                    ImageTransform.getInt("width", args, -1),
                    ImageTransform.getInt("height", args, -1),
                    (if (bitmap == null) -1 else bitmap.width),
                    (if (bitmap == null) -1 else bitmap.height),
                    evalContext.maxBitmapSize, externalAspectRatio)

            val w: Int = dim.width
            val h: Int = dim.height

            // Output aspect ratio, used for the mask fit and u_AspectRatio instead of the internal
            // ratio.
            val w_ar = w / h.toFloat()

            val internalAspectRatio = getInternalAspectRatio(w.toFloat(), h.toFloat(), externalBorders)

            p.add("u_outDim", 22, floatArrayOf(w.toFloat(), h.toFloat()))

            // -----------------------------------------------------
            // View transform / model transform
            // -----------------------------------------------------

            val vx = getFloat("view_x", args, 0f)
            val vy = getFloat("view_y", args, 0f)
            val vs = getFloat("view_scale", args, 1f)
            val va = getFloat("view_angle", args, 0f)
            // Missing view arguments default to offset 0, scale 1 and angle 0.
            val viewTransform = getTransform(vx, vy, vs, va)
            p.add("u_ViewTransform", 33, viewTransform.array)

            if (supplyInverseViewTransform())
                p.add("u_InverseViewTransform",
                        33,
                        ImageTransformGL.inverse(viewTransform).array)

            val x = getFloat("model_x", args, 0f)
            val y = getFloat("model_y", args, 0f)
            val s = getFloat("model_scale", args, 1f)
            val a = getFloat("model_angle", args, 0f)
            var modelTransform = getTransform(x, y, s, a)

            if (doInverseModelTransform())
                modelTransform = ImageTransformGL.inverse(modelTransform)

            p.add("u_ModelTransform", 33, modelTransform.array)

            if (supplyInverseModelTransform())
                p.add("u_InverseModelTransform",
                        33,
                        ImageTransformGL.inverse(modelTransform).array)

            // Uses no borders and neutral offset, scale and angle, so it only fits the input
            // aspect to the internal one, unlike the texture transform below.
            p.add("u_Tex00Transform", 33,
                    getFitAndBorderTransform(inputAspectRatio, internalAspectRatio, null, 0.0f, 0.0f, 1.0f, 0.0f).array)

            if (bitmap != null) {
                val tx = getFloat("tex_x", args, 0f)
                val ty = getFloat("tex_y", args, 0f)
                val ts = getFloat("tex_scale", args, 1f)
                val ta = getFloat("tex_angle", args, 0f)

                val textureTransform = getFitAndBorderTransform(inputAspectRatio, internalAspectRatio, externalBorders, tx, ty, ts, ta)

                // Texture unit 0 is bound only when there is an input bitmap; the hook chooses
                // mirrored or repeated sampling.
                if (mirrorTexture())
                    p.addTexture(0, bitmap, textureTransform.array)
                else
                    p.addTextureRepeat(0, bitmap, textureTransform.array)
            }

            // Mask
            var blendType = 0

            val bmp = getBitmap("source mask", args, null)
            if (bmp != null) {
                val x = getFloat("mask_x", args, 0f)
                val y = getFloat("mask_y", args, 0f)
                val s = getFloat("mask_scale", args, 1f)
                val a = getFloat("mask_angle", args, 0f)

                val isInvertArea = getBoolean("invert_area", args, false)

                val maskInputAspectRatio = bmp.width / bmp.height.toFloat()

                // The mask goes to texture unit 8 and is fitted to the output aspect ratio, not
                // the internal one.
                p.addTexture(8, bmp, getFitTransform(maskInputAspectRatio, w_ar, x, y, s, a).array)
                // An invert_area of false sends 1 and true sends 0.
                p.add("u_InvertArea", 10, if (!isInvertArea) 1 else 0)

                // blend_type may be given by name or as its numeric code
                val blendValue = args["blend_type"]?.value
                // A name is mapped through MaskBlend, an Int is used as is, and anything else or a
                // missing argument gives 0.
                blendType = when (blendValue) {
                    is String -> MaskBlend.blendTypeToInt(blendValue)
                    is Int -> blendValue
                    else -> 0
                }
            }

            p.add("u_AspectRatio", 21, w_ar)
            p.add("u_BlendType", 10, if (bmp != null) blendType else 0)

            // Previews never antialias; otherwise the level is 4 when the setting is on, which
            // requires evalContext.context to be a PapActivity.
            val aa = if (evalContext.preview)
                0
            else
                if ((evalContext.context as PapActivity).model.settings.useAntialiasing)
                    4
                else
                    0
            p.add("u_Antialias", 10, aa);

            // Mode 0 sends no locus transform; a nonzero mode selects its own arguments, e.g. mode
            // 3 reads locus3_x, locus3_y, locus3_scale and locus3_angle.
            val lm = getInt("locus_mode", args, 0)
            p.add("u_LocusMode", 10, lm)
            if (lm != 0) {
                val prefix = "locus" + lm + "_"
                val lx = getFloat(prefix + "x", args, 0f)
                val ly = getFloat(prefix + "y", args, 0f)
                val ls = getFloat(prefix + "scale", args, 1f)
                val la = getFloat(prefix + "angle", args, 0f)
                var locusTransform = getTransform(lx, ly, ls, la);

                // Locus modes 4 to 8 use the transform as is, all others its inverse
                if (lm != 4
                    && lm != 5
                    && lm != 6
                    && lm != 7
                    && lm != 8) {
                    locusTransform = ImageTransformGL.inverse(locusTransform)
                }

                p.add("u_LocusTransform", 33, locusTransform.array)
            }

            // Runs after all shared uniforms are set, so a subclass adds its own with the final
            // output size.
            completeProgram(p, args, w.toFloat(), h.toFloat(), evalContext)

            // -----------------------------------------------------
            // Execute filter
            // -----------------------------------------------------

            if (LOG)
                c!!.start("ImageGeomTransformGL:runProgram")

            val timeSinceUpdate = System.currentTimeMillis() - FluidSelector.timeOfLastValueChange

            // Smaller tiles while the user is still changing values
            var tileSize = getTileSize()
            // For example, 1500 ms after the last change a 512 tile becomes 256; after 2000 ms it
            // is full size again.
            if (timeSinceUpdate <= 2000)
                tileSize /= 2

            // Runs in evalContext.task rather than the task argument, tagged with this filter's
            // hash code, and renders the w by h output in tiles.
            val rpr = GLFrameBufferWorker.runProgram3(evalContext.task, Integer.toString(hashCode()), p, w, h, tileSize, GLFrameBufferWorker.RunMode.BITMAP)
            if (LOG) {
                c!!.start()
                c.logAll(ImageTransform.TAG)
            }
            // Cancellation is rethrown without logging; other throwables are logged, then rethrown
            // if already an EvalException or otherwise replaced by a new one.
            if (rpr.throwable != null) {
                if (rpr.throwable is TaskCanceledException) {
                    throw rpr.throwable
                }
                Crash.logException(rpr.throwable)
                if (rpr.throwable is EvalException)
                    throw rpr.throwable
                throw EvalException()
            }
            else {
                // This output becomes the next pass's input texture.
                bitmap = rpr.bitmap
            }

            // Reached only after a pass succeeds, so a failed pass never ends through the handler.
            passHandler.endPass(args)
        }

        // -----------------------------------------------------
        // Post-process
        // -----------------------------------------------------

        var res = postProcess(task, bitmap, args, evalContext)

        if (LOG)
            Log.d(ImageTransform.TAG, "Finished with ImageGeomTransformGL with result: " + res)

        if (res == null)
            throw EvalException()

        return res
    }
}
