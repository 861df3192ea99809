/*
 * Sets up a GPU filter that runs the depth_planes shader program over a source image, with an
 * optional second image laid over it. completeProgram adds this filter's intensity and dampening
 * uniforms to the program it is given, and binds the fitted second image when one exists. create
 * assembles a ready instance with fixed view and model arguments. getProgramUid gives every
 * instance the same companion uid.
 */
package com.bravotec.paplib.filter.perspective

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class PlanesGL : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {

        // Intensity falls back to the inherited defaultIntensity when the args carry none, and
        // dampening falls back to 0.
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        program.add("u_Dampening", 21, getFloat("dampening", args, 0.0f))

        // if we have a second source image, fit it to the output and bind it as texture 1
        val foreground = getBitmap("source2", args, null)

        // Without source2 nothing is bound at texture 1, so only the two uniforms above are added.
        if (foreground != null) {
            // This is the foreground's aspect ratio, so 1920x1080 gives about 1.778. It is
            // compared with the output's ratio so the image is fitted to the output.
            val fr = foreground.width.toFloat() / foreground.height
            val xform = ImageTransformGL.getFitTransform(fr, outWidth / outHeight, 0f, 0f, 1.0f, 0.0f)

            program.addTexture(1, foreground, xform.array)
        }
    }

    override fun getName(): String {
        return "planes_gl"
    }

    override fun getProgramFileName(): String {
        return "depth_planes"
    }

    /**
     * The uid ignores args, so every PlanesGL shares one program id, generated once when the
     * companion object is initialised.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return PlanesGL.uid
    }

    override fun copy(): Filter {
        val f = PlanesGL()
        copyChildren(f)
        return f
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = PlanesGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, tx: Float, ty: Float, scale: Float, intensity: Float): Filter {
            val f = PlanesGL()
            f.setArg("source", source)
            f.setArg("model_scale", Constant(1))
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            f.setArg("view_scale", Constant(scale))
            f.setArg("view_x", Constant(0f))
            f.setArg("view_y", Constant(0f))
            f.setArg("view_angle", Constant(0f))
            f.setArg("intensity", Constant(intensity))
            f.setArg("dampening", Constant(0f))
            return f
        }
    }
}
