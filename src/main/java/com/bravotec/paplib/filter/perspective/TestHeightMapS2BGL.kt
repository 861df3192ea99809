/*
 * Sets up a GL filter that draws the source through a height-map shader picked by an integer mode,
 * with an optional second bitmap as a depth map. completeProgram reads the filter's args and loads
 * the program with intensity, count, colour scheme, a depth-map flag, the optional texture on unit
 * 1, and a model matrix with its inverse. The mode picks both the cached program uid and the raw
 * shader resource "testhm<mode>" that TestMultiPassHandler loads, so a mode needs both a uid slot
 * and a resource. create builds an instance with a fixed model placement and the caller's
 * rotations, view scale, intensity, count and mode.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransform
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.io.IOException
import java.util.HashMap

class TestHeightMapS2BGL : ImageGeomTransformGL() {

    /**
     * Missing args fall back to the defaults given here: intensity to defaultIntensity, count to
     * 100, colour scheme to 0.
     */
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", UniformType.uniform1f, Filter.getFloat("intensity", args, defaultIntensity))
        program.add("u_Count", UniformType.uniform1i, Filter.getInt("count", args, 100))
        program.add("u_ColorScheme", UniformType.uniform1f, Filter.getFloat("color_scheme", args, 0f))

        // source2 is optional; when it is absent, no texture is bound on unit 1.
        val bm1 = Filter.getBitmap("source2", args, null)
        if (bm1 != null) {
            // Compares the bitmap's aspect ratio with the output's, e.g. 2.0 for a 200x100 bitmap
            // against 1.0 for a square output; the resulting matrix goes with the texture on unit
            // 1.
            val o1 = ImageTransformGL.getFitTransform(bm1.width.toFloat() / bm1.height.toFloat(), outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTexture(1, bm1, o1.array)
        }

        // Matches the binding above: 1 exactly when a texture was added on unit 1, else 0.
        program.add("u_DepthMap", UniformType.uniform1i, if (bm1==null) 0 else 1)

        val transX = Filter.getFloat("model_x", args, 0f)
        val transY = Filter.getFloat("model_y", args, 0f)
        val rotX = Filter.getFloat("rotation_x", args, 0f)
        val rotY = Filter.getFloat("rotation_y", args, 0f)
        val scale = Filter.getFloat("model_scale", args, 1f)
        Filter.getFloat("model_angle", args, 0f)

        // Android's Matrix4f post-multiplies, so the result is T * Ry * Rx: a point is tilted
        // about x first, then turned about y, then moved; translate places the model at depth
        // -scale, which is -1 with create's model_scale.
        val mat = Matrix4f()
        mat.translate(transX, transY, -scale)
        // rotate takes degrees, and each unit of rotation_x is 60 degrees, so 0.5 gives 30 degrees
        // about the y axis.
        mat.rotate(rotX * (30*2).toFloat(), 0f, 1f, 0f) // xrot denotes horizontal rotation in viewer's space
        // The sign is flipped, so rotation_y 0.25 turns the model by -15 degrees about the x axis.
        mat.rotate(-rotY * (30*2).toFloat(), 1f, 0f, 0f) // yrot denotes vertical rotation in viewer's space

        // Copies the array first because inverse() works in place, and mat must stay the forward
        // transform for u_Model3DTransform.
        val inv = Matrix4f(mat.array)
        inv.inverse()

        program.add("u_Model3DTransform", UniformType.uniformmat4, mat.array)

        // supplyInverseModelTransform is overridden to return true below, so the inverse is always
        // sent.
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", UniformType.uniformmat4, inv.array)
        }

    }

    override fun getPassHandler(): ImageTransformGL.MultiPassHandler {
        return TestMultiPassHandler()
    }

    /**
     * The class holds no fields of its own, so a new instance plus copyChildren makes the whole
     * copy.
     */
    override fun copy(): Filter {
        val fltTransform = TestHeightMapS2BGL()
        copyChildren(fltTransform)
        return fltTransform
    }

    /**
     * mode must lie in 1..14 to index the 14 uids, e.g. mode 3 gives uids[2]; a missing mode
     * defaults to 0, which gives index -1 and throws.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // modes are numbered from 1
        val inputId = ImageTransform.getInt("mode", args, 0)
        return uids[inputId-1]
    }

    /**
     * Mode 3 yields "testhm3", which getProgramString looks up as a raw resource.
     */
    fun getProgramFileName(args: HashMap<String, Value>): String {
        return "testhm" + ImageTransform.getInt("mode", args, 0)
    }

    override fun getName(): String {
        return "planar_height_map"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    inner class TestMultiPassHandler : MultiPassHandler() {

        override fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext): String {
            // getIdentifier returns 0 for an unknown name, and openRawResource then throws
            // Resources.NotFoundException, which this catch does not handle.
            val shaderInputStream = evalContext.context.resources.openRawResource(evalContext.context.resources.getIdentifier(getProgramFileName(args),
                    "raw", evalContext.context.packageName))
            try {
                val program = GLUtilities.getCodeFromInputStream(shaderInputStream, evalContext)
                return program
            } catch (e: IOException) {
                // The IOException is not attached as the cause, so only the filter name reaches
                // the caller.
                throw RuntimeException("Could not load shader program for " + name)
            }

        }
    }

    companion object {
        val TAG = TestHeightMapS2BGL::class.java.toString()

        /**
         * Holds one program uid per mode 1..14; they are generated once when the companion is
         * initialised and shared by every instance.
         */
        internal var uids = arrayOf(GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),
                GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),
                GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid())

        /**
         * The scale parameter feeds view_scale, while model_scale is fixed at 1; mode is stored as
         * a plain Int, not wrapped in Constant.
         */
        @JvmStatic
        fun create(source: Filter, mode: Int, rx: Float, ry: Float, scale: Float, intensity: Float, count: Int): Filter {
            val out = TestHeightMapS2BGL()
            out.setArg("source", source)
            out.setArg("model_scale", Constant(1.0f))
            out.setArg("rotation_x", Constant(rx))
            out.setArg("rotation_y", Constant(ry))
            out.setArg("rotation_z", Constant(0f))
            out.setArg("model_x", Constant(0f))
            out.setArg("model_y", Constant(0f))
            out.setArg("view_scale", Constant(scale))
            out.setArg("view_x", Constant(0f))
            out.setArg("view_y", Constant(0f))
            out.setArg("view_angle", Constant(0f))
            out.setArg("intensity", Constant(intensity))
            out.setArg("count", Constant(count))
            out.setArg("color_scheme", Constant(0f))
            out.setArg("mode", mode)
            return out
        }
    }
}
