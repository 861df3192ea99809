/*
 * Configures a GPU filter that runs the "distort_sphere_map" shader program, orienting a 3D model
 * in front of the view. create turns two rotation amounts into arguments and uses the scale as the
 * view scale, keeping model scale at 1 and all offsets at 0. completeProgram reads the model
 * offset, depth and rotations, builds a 4x4 transform from them, and uploads it along with its
 * inverse and a count.
 */
package com.bravotec.paplib.filter.polar

import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class SphereMapGL : ImageGeomTransformGL() {

    companion object {
        val TAG = SphereMapGL::class.java.toString()
        /**
         * Created once per class load and returned by getProgramUid for every instance.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * rx and ry become rotation_x and rotation_y; rotation_z is fixed at 0 and the scale goes
         * to view_scale, not model_scale.
         */
        @JvmStatic
        fun create(
            source: Filter?, rx: Float, ry: Float, scale: Float
        ): Filter = SphereMapGL().also { filter ->
            with(filter) {
                setArg("source", source)
                setArg("model_scale", Constant(1f))
                setArg("rotation_x", Constant(rx))
                setArg("rotation_y", Constant(ry))
                setArg("rotation_z", Constant(0f))
                setArg("model_x", Constant(0f))
                setArg("model_y", Constant(0f))
                setArg("view_scale", Constant(scale))
                setArg("view_x", Constant(0f))
                setArg("view_y", Constant(0f))
                setArg("view_angle", Constant(0f))
                setArg("count", 1)
            }
        }
    }

    /**
     * Arguments reach the copy only through copyChildren.
     */
    override fun copy(): Filter {
        val r = SphereMapGL()
        copyChildren(r)
        return r
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
        outWidth: Float, outHeight: Float, evalContext: EvalContext
    ) {
        val mx = getFloat("model_x", args, 0.0f)
        val my = getFloat("model_y", args, 0.0f)
        val rx = getFloat("rotation_x", args, 0.0f)
        val ry = getFloat("rotation_y", args, 0.0f)
        val pz = getFloat("model_scale", args, 1.0f)
        val pl = getFloat("model_angle", args, 0.0f)
        // Degrees per unit of rotation argument: rx = 0.5 turns the model 30 degrees about the y
        // axis.
        val fa = 60.0f

        val m = Matrix4f()
        // model_scale is used as depth: the default 1 moves the model one unit along negative z.
        m.translate(mx, my, -pz)
        // Matrix4f post-multiplies, so a vertex is rotated about x first, then about y, then
        // translated.
        m.rotate(fa * rx, 0.0f, 1.0f, 0.0f)
        m.rotate(-fa * ry, 1.0f, 0.0f, 0.0f)
        // inverse() works in place, so it runs on this second matrix and m keeps the forward
        // transform.
        val inv = Matrix4f(m.array)
        inv.inverse()
        program.add("u_Model3DTransform", 34, m.array)
        // Always true in this class, so the inverse is always uploaded.
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inv.array)
        }
        // Defaults to 0 when absent; create sets it to 1.
        program.add("u_Count", 21, getFloat("count", args, 0.0f))
    }

    override fun getProgramFileName(): String {
        return "distort_sphere_map"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "distort_sphere_map_gl"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }
}
