/*
 * Sets up a GL filter that draws the source through a height-map shader picked by an integer mode,
 * with an optional second bitmap bound as a texture. completeProgram reads the filter's args and
 * loads the program with intensity, count, colour scheme, the optional texture on unit 1, and a
 * model matrix with its inverse. The mode selects both the cached program uid and the raw shader
 * "testhm<mode>" loaded by TestMultiPassHandler, so each supported mode needs a uid slot and a
 * matching resource. create returns an instance with a fixed model placement and the caller's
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

class TestHeightMapS2GL : ImageGeomTransformGL() {

    /**
     * Defaults apply for missing args: intensity falls back to defaultIntensity, count to 100, and
     * colour scheme to 0.
     */
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", UniformType.uniform1f, Filter.getFloat("intensity", args, defaultIntensity))
        program.add("u_Count", UniformType.uniform1i, Filter.getInt("count", args, 100))
        program.add("u_ColorScheme", UniformType.uniform1f, Filter.getFloat("color_scheme", args, 0f))

        // When source2 is absent, nothing is bound on unit 1, and the shader gets no flag saying
        // so.
        val bm1 = Filter.getBitmap("source2", args, null)
        if (bm1 != null) {
            // Built from the two aspect ratios, e.g. 0.5 for a 100x200 bitmap against 1.5 for a
            // 1500x1000 output; the matrix is passed with the texture.
            val o1 = ImageTransformGL.getFitTransform(bm1.width.toFloat() / bm1.height.toFloat(), outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTexture(1, bm1, o1.array)
        }

        val transX = Filter.getFloat("model_x", args, 0f)
        val transY = Filter.getFloat("model_y", args, 0f)
        val rotX = Filter.getFloat("rotation_x", args, 0f)
        val rotY = Filter.getFloat("rotation_y", args, 0f)
        val scale = Filter.getFloat("model_scale", args, 1f)
        Filter.getFloat("model_angle", args, 0f)

        // Matrix4f calls post-multiply, giving T * Ry * Rx: the x tilt acts on a point first, then
        // the y turn, then the move to depth -scale.
        val mat = Matrix4f()
        mat.translate(transX, transY, -scale)
        // Angles are in degrees at 60 per unit, so rotation_x 1 turns the model 60 degrees about
        // y.
        mat.rotate(rotX * (30*2).toFloat(), 0f, 1f, 0f) // xrot denotes horizontal rotation in viewer's space
        // The negation means rotation_y 0.5 gives -30 degrees about x.
        mat.rotate(-rotY * (30*2).toFloat(), 1f, 0f, 0f) // yrot denotes vertical rotation in viewer's space

        // inverse() overwrites its own matrix, so it runs on a copy to keep mat as the forward
        // transform.
        val inv = Matrix4f(mat.array)
        inv.inverse()

        program.add("u_Model3DTransform", UniformType.uniformmat4, mat.array)
        // Always true here, because supplyInverseModelTransform is overridden below.
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", UniformType.uniformmat4, inv.array)
        }

    }

    override fun getPassHandler(): ImageTransformGL.MultiPassHandler {
        return TestMultiPassHandler()
    }

    /**
     * There are no fields of this class to carry over; copyChildren handles the rest.
     */
    override fun copy(): Filter {
        val fltTransform = TestHeightMapS2GL()
        copyChildren(fltTransform)
        return fltTransform
    }

    /**
     * Only modes 1..14 map to a uid, e.g. mode 1 gives uids[0]; mode 0, also the default when
     * missing, indexes -1 and throws.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // modes are numbered from 1
        val inputId = ImageTransform.getInt("mode", args, 0)
        return uids[inputId-1]
    }

    /**
     * Mode 7 gives "testhm7", the raw resource name read by getProgramString.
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
            // An unknown name gives identifier 0, and openRawResource then throws
            // Resources.NotFoundException, which is not caught below.
            val shaderInputStream = evalContext.context.resources.openRawResource(evalContext.context.resources.getIdentifier(getProgramFileName(args),
                    "raw", evalContext.context.packageName))
            try {
                val program = GLUtilities.getCodeFromInputStream(shaderInputStream, evalContext)
                return program
            } catch (e: IOException) {
                // Only read errors land here, and the original exception is dropped from the
                // rethrow.
                throw RuntimeException("Could not load shader program for " + name)
            }

        }
    }

    companion object {
        val TAG = TestHeightMapS2GL::class.java.toString()

        /**
         * Holds fourteen uids, indexed by mode minus one; they are created once when the companion
         * is initialised and shared by all instances.
         */
        internal var uids = arrayOf(GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),
                GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),
                GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid(),GLUtilities.generateUid())

        /**
         * view_scale takes the scale parameter, while model_scale stays at 1, placing the model at
         * depth -1; mode is set as a bare Int.
         */
        @JvmStatic
        fun create(source: Filter, mode: Int, rx: Float, ry: Float, scale: Float, intensity: Float, count: Int): Filter {
            val out = TestHeightMapS2GL()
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
