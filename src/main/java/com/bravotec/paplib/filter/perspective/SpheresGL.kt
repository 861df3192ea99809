/*
 * Builds a GLSL filter that renders a cloud of spheres in 3D over the source image.
 * completeProgram turns the filter's arguments into shader uniforms: a model matrix and its
 * inverse, sphere positions and radii, and a background mode and colours. Sphere centres start
 * from MathUtils.getRegularyDistributedPoints and get bounded sine jitter. The jitter is driven by
 * random_seed and scaled by regularity. The companion's create fills every argument with a
 * default, and all instances share one program uid.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.MathUtils

import java.util.HashMap
import java.util.Random

import kotlin.math.sin

class SpheresGL : ImageGeomTransformGL() {

    override fun getName() = "perspective_spheres_gl"
    override fun getProgramFileName() = "perspective_spheres"

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        val modelX = getFloat("model_x", args, 0f)
        val modelY = getFloat("model_y", args, 0f)
        val rotationX = getFloat("rotation_x", args, 0f)
        val rotationY = getFloat("rotation_y", args, 0f)
        val modelDepth = getFloat("model_scale", args, 3f)
        val modelAngle = getFloat("model_angle", args, 0f)

        val modelTransform = Matrix4f()
        // The Matrix4f calls post-multiply, so a model point first turns about X by -rotation_y*60
        // degrees, then about Y by rotation_x*60 degrees, then moves to depth -model_scale
        // (default 3).
        modelTransform.translate(modelX, modelY, -modelDepth)
        modelTransform.rotate(rotationX * 60, 0f, 1f, 0f)
        modelTransform.rotate(-rotationY * 60, 1f, 0f, 0f)
        // Copy before inverting so the forward matrix stays intact for u_Model3DTransform.
        val inverseModelTransform = Matrix4f(modelTransform.array)
        inverseModelTransform.inverse()

        // uniform type codes: 10 int, 21 float, 24 vec4, 34 mat4, 240 vec4 array
        program.add("u_Model3DTransform", 34, modelTransform.array)

        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inverseModelTransform.array)
        }

        // filter params

        val count = getFloat("count", args, 0f)
        program.add("u_Count", 21, count)

        // Maps intensity 0..100 to 100..-100. For example, 50 gives 0.
        program.add("u_Intensity", 21, 100f - 2f * getFloat("intensity", args, 0f))
        // Same mapping as intensity: the create default reflectivity 35 gives 100-70=30.
        program.add("u_Balance", 21, 100f - 2f * getFloat("reflectivity", args, 0f))

        // Inverts the parameter: regularity 100 gives 0, so there is no jitter, and regularity 0
        // gives 1.
        val regularity = 1f - getFloat("regularity", args, 100f) * 0.01f
        val seed = getFloat("random_seed", args, 0f)
        // Radius shrinks with about the cube root of count. The create defaults give
        // 30/8^0.33≈30/1.986≈15.1, times 0.2 ≈3.02.
        val radius = getFloat("radius", args, 10f) / Math.pow(count.toDouble(), 0.33).toFloat() * 0.2f
        // The fixed seed makes the radius jitter identical on every call, whatever random_seed is.
        val rand = Random(0)
        val countInt = count.toInt()
        // Four floats per sphere: x, y, z, radius.
        val spheresArray = FloatArray(countInt * 4)
        val modulate = regularity * 0.5f

        val points = MathUtils.getRegularyDistributedPoints(countInt, 1f)

        for (i in 0..countInt - 1) {
            // Seeding by index keeps sphere i's phases and frequencies the same whatever count is.
            // Only random_seed moves them.
            val rand2 = Random(i.toLong())
            // Each axis takes two draws, a phase 2π·r and a rate (1+r) in [1,2) that multiplies
            // seed. This gives a smooth offset of at most ±modulate, up to ±0.5.
            val x = points[i].x + (modulate * sin(2 * kotlin.math.PI * rand2.nextDouble() + (1 + rand2.nextDouble()) * seed)).toFloat()
            val y = points[i].y + (modulate * sin(2 * kotlin.math.PI * rand2.nextDouble() + (1 + rand2.nextDouble()) * seed)).toFloat()
            val z = points[i].z + (modulate * sin(2 * kotlin.math.PI * rand2.nextDouble() + (1 + rand2.nextDouble()) * seed)).toFloat()
            // The factor is 1.1 when regularity gives 0. With the default ≈3.02 radius, the result
            // is 1.1*3.02*0.1≈0.33. At full irregularity the factor spans [0.6,1.6).
            val rad = (regularity * 1f * (rand.nextFloat() - 0.5f) + 1.1f) * radius * 0.1f
            spheresArray[4 * i + 0] = x
            spheresArray[4 * i + 1] = y
            spheresArray[4 * i + 2] = z
            spheresArray[4 * i + 3] = rad
        }
        program.add("u_Spheres", 240, spheresArray)
        program.add("u_SphereCount", 10, countInt)

        run {
            val backgroundStyle = getString("background_mode", args, Constants.DOUBLE_PLANE)
            // Unrecognised mode strings send 0.
            program.add("u_BackgroundMode", 10, when (backgroundStyle) {
                Constants.DOUBLE_PLANE -> 1
                Constants.BOX_MAP -> 2
                else -> 0
            })
        }

        val objectColor = getInt("color3", args, Color.GRAY)
        program.add("u_ObjectColor", 24, colorToFloat4(objectColor))

        val glowColor = getInt("color4", args, Color.GRAY)
        program.add("u_GlowColor", 24, colorToFloat4(glowColor))

        val bkgColor = getInt("color5", args, Color.GRAY)
        program.add("u_BkgColor", 24, colorToFloat4(bkgColor))
    }


    /**
     * Every argument set maps to the same class-wide uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return Companion.uid
    }

    override fun copy(): Filter {
        val r = SpheresGL()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = SpheresGL::class.java.toString()
        /**
         * Generated once when the companion is initialised, and shared by all SpheresGL instances.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val S = SpheresGL()
            S.setArg("source", source)
            S.setArg("background_mode", Constants.DOUBLE_PLANE)
            S.setArg("model_scale", Constant(3f))
            S.setArg("rotation_x", Constant(rx))
            S.setArg("rotation_y", Constant(ry))
            S.setArg("rotation_z", Constant(0f))
            S.setArg("model_x", Constant(0f))
            S.setArg("model_y", Constant(0f))
            S.setArg("view_scale", Constant(scale))
            S.setArg("view_x", Constant(0f))
            S.setArg("view_y", Constant(0f))
            S.setArg("view_angle", Constant(0f))

            S.setArg("count", 8)
            S.setArg("intensity", 50f)
            S.setArg("reflectivity", 35.0)
            S.setArg("regularity", 100f)
            S.setArg("random_seed", 0f)
            S.setArg("radius", 30f)

            val color = Color.GRAY
            S.setArg("color3", color)
            S.setArg("color4", Color.BLACK)
            S.setArg("color5", color)

            return S
        }
    }

}
