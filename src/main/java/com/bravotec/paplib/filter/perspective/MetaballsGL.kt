/*
 * Feeds shader uniforms to a GL image filter whose program file is perspective_metaballs,
 * overriding hooks of ImageGeomTransformGL. completeProgram reads the filter's args and builds a
 * model transform and its inverse. It rescales intensity and reflectivity, maps the background
 * mode to an integer, and generates one sphere (x, y, z, radius) per ball around regularly
 * distributed points with seeded jitter. create() returns an instance with a default argument set.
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
class MetaballsGL : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun getName(): String {
        return "perspective_metaballs_gl"
    }

    override fun getProgramFileName(): String {
        return "perspective_metaballs"
    }

    /**
     * Returns the companion uid whatever the args are, so every instance and argument set maps to
     * the same program id.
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

        // Translates by (model_x, model_y, -model_scale), then rotates in degrees at 60 per unit:
        // rotation_x turns about the Y axis and rotation_y the opposite way about the X axis; e.g.
        // rotation_x 0.5 gives 30 degrees.
        val globalTransform = Matrix4f()
        globalTransform.translate(modelX, modelY, -modelScale)
        globalTransform.rotate(rotationX * 60, 0.0f, 1.0f, 0.0f)
        globalTransform.rotate(-rotationY * 60, 1.0f, 0.0f, 0.0f)

        // inverse() works in place on the matrix it is called on, so the inverse goes into a
        // second Matrix4f built from globalTransform's array.
        val inverseGlobalTransform = Matrix4f(globalTransform.array)
        inverseGlobalTransform.inverse()
        program.add("u_Model3DTransform", 34, globalTransform.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, inverseGlobalTransform.array)

        val count = getFloat("count", args, 0f)
        program.add("u_Count", 21, count)

        val intensity = getFloat("intensity", args, 0f)
        // 100 - 2 * value: intensity 50 sends 0 and 0 sends 100; reflectivity 35 below gives
        // u_Balance 30.
        program.add("u_Intensity", 21, 100.0f - 2.0f * intensity)

        val balance = getFloat("reflectivity", args, 0f)
        program.add("u_Balance", 21, 100.0f - 2.0f * balance)

        val background = getString("background_mode", args, Constants.DOUBLE_PLANE)
        // Every branch overwrites the initial 1: box map gives 2, double plane (also the default
        // when the arg is absent) gives 1, and any other value gives 0.
        var bkgInt = 1
        if(background == Constants.BOX_MAP) {
            bkgInt = 2
        } else if(background == Constants.DOUBLE_PLANE) {
            bkgInt = 1
        } else {
            bkgInt = 0
        }
        program.add("u_BackgroundMode", 10, bkgInt)

        // reg is the amount of randomness: regularity 100 gives 0 and 0 gives 1. Thickness scales
        // with the fourth root of count, e.g. thickness 70 and count 6 give 70 * 1.565 * 0.1,
        // about 10.95.
        val reg = 1.0f - 0.01f * getFloat("regularity", args, 100f)
        val random_seed = getFloat("random_seed", args, 0f)
        var thickness = getFloat("thickness", args, 10f)
        thickness = thickness * Math.pow(count.toDouble(), 0.25).toFloat() * 0.1f

        var rnd = Random(0)
        val cnt = count.toInt()
        val spheres = FloatArray(cnt * 4) // for each ball: x, y, z, radius
        val var_x = reg * 0.5f
        val points = MathUtils.getRegularyDistributedPoints(cnt, 1f)
        var t = 0
        for(r in 0..cnt - 1) {
            // Each ball's Random is seeded by its index, so its jitter does not depend on count;
            // random_seed only shifts the sine phase, and reg * 0.5 caps the offset per axis, so
            // regularity 100 leaves balls exactly on the regular points.
            val mRnd = Random(t.toLong())
            val x = points[r].x + (var_x * Math.sin(mRnd.nextDouble() * Math.PI * 2 + (1 + mRnd.nextDouble()) * random_seed))
                    .toFloat()
            val y = points[r].y + (var_x * Math.sin(mRnd.nextDouble() * Math.PI * 2 + (1 + mRnd.nextDouble()) * random_seed))
                    .toFloat()
            val z = points[r].z + (var_x * Math.sin(mRnd.nextDouble() * Math.PI * 2 + (1 + mRnd.nextDouble()) * random_seed))
                    .toFloat()
            // The radius factor is 1.1 plus up to ±0.5 * reg, drawn in loop order from rnd, which
            // is seeded with 0; with reg 0 and the thickness above, w is about 1.1 * 10.95 * 0.1 =
            // 1.2.
            val w = (1.1f + reg * 1f * (rnd.nextFloat() - 0.5f)) * thickness * 0.1f
            spheres[r * 4] = x; spheres[r * 4 + 1] = y
            spheres[r * 4 + 2] = z; spheres[r * 4 + 3] = w
            t++
        }
        program.add("u_Spheres", 240, spheres)
        // The array holds cnt balls, but the value passed is capped at 27; toInt truncated a
        // fractional count, while thickness used the untruncated value.
        program.add("u_SphereCount", 10, Math.min(cnt, 27))

        val objectColor = getInt("color3", args, Color.GRAY)
        program.add("u_ObjectColor", 24, objectColor.colorToFloat4())

        val glowColor = getInt("color4", args, Color.GRAY)
        program.add("u_GlowColor", 24, glowColor.colorToFloat4())

        val bkgColor = getInt("color5", args, Color.GRAY)
        program.add("u_BkgColor", 24, bkgColor.colorToFloat4())
    }

    override fun copy(): Filter {
        val f = MetaballsGL()
        copyChildren(f)
        return f
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = MetaballsGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val gl = MetaballsGL()
            gl.setArg("source", source)
            gl.setArg("background_mode", Constants.DOUBLE_PLANE)
            gl.setArg("aspect_ratio", 1f)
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
