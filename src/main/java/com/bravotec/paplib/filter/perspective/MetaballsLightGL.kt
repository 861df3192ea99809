/*
 * Feeds shader uniforms to a GL image filter whose program file is perspective_metaballs_light,
 * overriding hooks of ImageGeomTransformGL. completeProgram builds a model transform and its
 * inverse and rescales intensity and reflectivity. It also generates exactly six spheres (x, y, z,
 * radius) around regularly distributed points with seeded jitter. The ball count is fixed in code
 * rather than read from the args. create() returns an instance with a default argument set.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.MathUtils

import java.util.HashMap
import java.util.Random

/**
 * Draws Metaballs
 * @see Filter
 */
class MetaballsLightGL : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun getName(): String {
        return "perspective_metaballs_light_gl"
    }

    override fun getProgramFileName(): String {
        return "perspective_metaballs_light"
    }

    /**
     * Returns the companion uid regardless of args, so all instances share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        val modelX = getFloat("model_x", args, 0f)
        val modelY = getFloat("model_y", args, 0f)
        val rotationX = getFloat("rotation_x", args, 0f)
        val rotationY = getFloat("rotation_y", args, 0f)
        val modelScale = getFloat("model_scale", args, 1f)
        getFloat("model_angle", args, 0f)

        // Translation by (model_x, model_y, -model_scale) comes first, then rotations in degrees
        // at 60 per unit: rotation_x about the Y axis and rotation_y negated about the X axis.
        val globalTransform = Matrix4f()
        globalTransform.translate(modelX, modelY, -modelScale)
        globalTransform.rotate(rotationX * 60, 0.0f, 1.0f, 0.0f)
        globalTransform.rotate(-rotationY * 60, 1.0f, 0.0f, 0.0f)

        // inverse() changes the matrix it is called on, so it runs on a second Matrix4f built from
        // the forward transform's array.
        val inverseGlobalTransform = Matrix4f(globalTransform.array)
        inverseGlobalTransform.inverse()
        program.add("u_Model3DTransform", 34, globalTransform.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, inverseGlobalTransform.array)

        // The count arg is not read; six is always sent.
        program.add("u_Count", 21, 6)

        val intensity = getFloat("intensity", args, 0f)
        // 100 - 2 * value, e.g. intensity 50 gives 0 and reflectivity 35 gives u_Balance 30.
        program.add("u_Intensity", 21, 100.0f - 2.0f * intensity)

        val balance = getFloat("reflectivity", args, 0f)
        program.add("u_Balance", 21, 100.0f - 2.0f * balance)

        // regularity 100 gives reg 0 (no jitter) and 0 gives reg 1. The fourth root of six is
        // about 1.565, so thickness 70 becomes about 10.95.
        val reg = 1.0f - 0.01f * getFloat("regularity", args, 100f)
        val random_seed = getFloat("random_seed", args, 0f)
        var thickness = getFloat("thickness", args, 10f)
        thickness = thickness * Math.pow(6.0, 0.25).toFloat() * 0.1f

        var rnd = Random(0)
        val spheres = FloatArray(6 * 4) // for each ball: x, y, z, radius
        val var_x = reg * 0.5f
        val points = MathUtils.getRegularyDistributedPoints(6, 1f)
        var t = 0
        for(r in 0..5) {
            // Seeding each ball's Random with its index keeps its jitter phases fixed across
            // calls; random_seed only shifts the sine phase, and each axis offset stays within
            // ±reg * 0.5.
            val mRnd = Random(t.toLong())
            val x = points[r].x + (var_x * Math.sin(mRnd.nextDouble() * Math.PI * 2 + (1 + mRnd.nextDouble()) * random_seed))
                    .toFloat()
            val y = points[r].y + (var_x * Math.sin(mRnd.nextDouble() * Math.PI * 2 + (1 + mRnd.nextDouble()) * random_seed))
                    .toFloat()
            val z = points[r].z + (var_x * Math.sin(mRnd.nextDouble() * Math.PI * 2 + (1 + mRnd.nextDouble()) * random_seed))
                    .toFloat()
            // rnd is seeded once with 0 and drawn in loop order, so radii repeat between calls;
            // with reg 0 and thickness 70, w = 1.1 * 10.95 * 0.1, about 1.2.
            val w = (1.1f + reg * 1f * (rnd.nextFloat() - 0.5f)) * thickness * 0.1f
            spheres[r * 4] = x; spheres[r * 4 + 1] = y
            spheres[r * 4 + 2] = z; spheres[r * 4 + 3] = w
            t++
        }
        program.add("u_Spheres", 240, spheres)
        // min(6, 27) is always 6, matching the six balls in the array.
        program.add("u_SphereCount", 10, Math.min(6, 27))

        val objectColor = getInt("color3", args, Color.GRAY)
        program.add("u_ObjectColor", 24, objectColor.colorToFloat4())

        val glowColor = getInt("color4", args, Color.GRAY)
        program.add("u_GlowColor", 24, glowColor.colorToFloat4())

        val bkgColor = getInt("color5", args, Color.GRAY)
        program.add("u_BkgColor", 24, bkgColor.colorToFloat4())
    }

    override fun copy(): Filter {
        val f = MetaballsLightGL()
        copyChildren(f)
        return f
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = MetaballsLightGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val gl = MetaballsLightGL()
            gl.setArg("source", source)
            gl.setArg("background_mode", Constants.DOUBLE_PLANE)
            gl.setArg("model_scale", Constant(3f))
            gl.setArg("rotation_x", Constant(rx))
            gl.setArg("rotation_y", Constant(ry))
            gl.setArg("rotation_z", Constant(0f))
            gl.setArg("model_x", Constant(0f))
            gl.setArg("model_y", Constant(0f))
            gl.setArg("view_scale", Constant(scale))
            gl.setArg("view_x", Constant(0f))
            gl.setArg("view_y", Constant(0f))
            gl.setArg("view_angle", Constant(0f))
            gl.setArg("count", 6)
            gl.setArg("intensity", 50.0)
            gl.setArg("balance", 30.0)
            gl.setArg("regularity", 0f)
            gl.setArg("random_seed", 0f)
            gl.setArg("thickness", 70f)
            gl.setArg("reflectivity", 35.0)
            gl.setArg("color3", Color.GRAY)
            gl.setArg("color4", Color.BLACK)
            gl.setArg("color5", Color.GRAY)
            return gl
        }
    }
}
