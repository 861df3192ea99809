/*
 * Sets up the GPU shader that draws a height-map wireframe. completeProgram reads each filter
 * argument, falling back to a default when it is absent, and uploads it as a typed uniform.
 * Optional second and third images go in as textures 1 and 2. Two 4x4 matrices are built on the
 * CPU: a model matrix with its inverse, and a light-source matrix. create returns a ready instance
 * with a fixed argument set.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class HeightMapWireframe3 : ImageGeomTransformGL() {

    // Uniform type codes: 10 int, 21 float, 24 vec4, 33 mat3, 34 mat4
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {

        // defaultIntensity comes from the base class; every other read below falls back to a
        // literal default when its key is missing.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, defaultIntensity))
        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))
        program.add("u_TransparencyMode", 10, Filter.getInt("transparency_mode", args, 0))

        // source2 is optional. When present, its aspect ratio is fitted to the output's, and the
        // fit transform is passed with texture unit 1. For example, a 1000x500 bitmap on a 500x500
        // output gives 2.0 against 1.0.
        val source2 = Filter.getBitmap("source2", args, null)
        if (source2 != null) {
            val s2Aspect = source2.width.toFloat() / source2.height
            val tex1Xform = ImageTransformGL.getFitTransform(s2Aspect, (outWidth / outHeight), 0f, 0f, 1f, 0f)
            program.addTexture(1, source2, tex1Xform.array)
        } else {
            // Without source2, an all-zero 3x3 matrix is still uploaded under u_Tex1Transform, so
            // that uniform receives a value either way; source3 below is handled the same way with
            // unit 2.
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }

        val source3 = Filter.getBitmap("source3", args, null)
        if (source3 != null) {
            val s3Aspect = source3.width.toFloat() / source3.height
            val tex2Xform = ImageTransformGL.getFitTransform(s3Aspect, (outWidth / outHeight), 0f, 0f, 1f, 0f)
            program.addTexture(2, source3, tex2Xform.array)
        } else {
            program.add("u_Tex2Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }

        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)
        val rotX = Filter.getFloat("rotation_x", args, 0f)
        val rotY = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        val modelAngle = Filter.getFloat("model_angle", args, 0f)

        // Matrix4f.translate and rotate multiply onto the current matrix, giving translate *
        // rotateY * rotateX. rotation_x is scaled at 60 degrees per unit about the Y axis, so 0.5
        // turns 30 degrees. rotation_y is negated and turns about X, and model_scale pushes the
        // model to negative z.
        val modelMatrix = Matrix4f()
        modelMatrix.translate(modelX, modelY, -modelScale)
        modelMatrix.rotate(rotX * 60f, 0f, 1f, 0f)
        modelMatrix.rotate(-rotY * 60f, 1f, 0f, 0f)

        // The inverse is taken on a copy, so modelMatrix keeps its forward value for
        // u_Model3DTransform.
        val inverseMatrix = Matrix4f(modelMatrix.array)
        inverseMatrix.inverse()

        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, inverseMatrix.array)

        program.add("u_Count", 21, Filter.getFloat("count", args, 10f))
        program.add("u_Shadows", 21, Filter.getFloat("shadows", args, 0f))

        val shadowDist = Filter.getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, shadowDist)
        val lightSourceAngleX = Filter.getFloat("light_source_angle_x", args, 0f)
        val lightSourceAngleY = Filter.getFloat("light_source_angle_y", args, 0f)
        // Light angles are treated as radians and converted to the degrees that rotate expects, so
        // PI/2 becomes 90. The order is rotateY * rotateX * translate, which places the light
        // light_source_distance along the rotated z axis.
        val lightXform = Matrix4f()
        lightXform.rotate(lightSourceAngleY * 180 / Math.PI.toFloat(), 0f, 1f, 0f)
        lightXform.rotate(lightSourceAngleX * 180 / Math.PI.toFloat(), 1f, 0f, 0f)
        lightXform.translate(0f, 0f, shadowDist)
        program.add("u_LightSourceTransform", 34, lightXform.array)

        // Packed color ints, white when absent, are turned into vec4 uniforms by colorToFloat4.
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(Filter.getInt("color2", args, Color.WHITE)))
        program.add("u_Color3", 24, colorToFloat4(Filter.getInt("color3", args, Color.WHITE)))
        program.add("u_Glow", 21, Filter.getFloat("glow", args, 0f))
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 10f))
        program.add("u_Gamma", 21, Filter.getFloat("gamma", args, 0f))
        program.add("u_Specular", 21, Filter.getFloat("specular", args, 0f))
        program.add("u_SurfaceSmoothness", 21, Filter.getFloat("surface_smoothness", args, 100f))
        program.add("u_NormalSmoothing", 21, Filter.getFloat("normal_smoothing", args, 0f))
    }

    /**
     * This class keeps no fields of its own, so copyChildren onto a fresh instance does all the
     * copying.
     */
    override fun copy(): Filter {
        val copy = HeightMapWireframe3()
        super.copyChildren(copy)
        return copy
    }

    /**
     * Returns the same class-wide value for every instance and every argument map.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "perspective_height_map_wireframe3"
    override fun getProgramFileName(): String = "perspective_height_map_wireframe3"
    override fun getTileSize(): Int = 256
    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        /**
         * Generated once, when the companion object is initialised.
         */
        internal var uid = GLUtilities.generateUid()

        val TAG = HeightMapWireframe3::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float, count: Float): Filter {
            val hmwf = HeightMapWireframe3()
            hmwf.setArg("source", source)
            hmwf.setArg("model_scale", Constant(1f))
            hmwf.setArg("rotation_x", Constant(rx))
            hmwf.setArg("rotation_y", Constant(ry))
            hmwf.setArg("rotation_z", Constant(0f))
            hmwf.setArg("model_x", Constant(0f))
            hmwf.setArg("model_y", Constant(0f))
            hmwf.setArg("view_scale", Constant(scale))
            hmwf.setArg("view_x", Constant(0f))
            hmwf.setArg("view_y", Constant(0f))
            hmwf.setArg("view_angle", Constant(0f))
            hmwf.setArg("count", count)
            hmwf.setArg("intensity", Constant(intensity))
            hmwf.setArg("mode", Constant(0))
            hmwf.setArg("specular", 0f)
            hmwf.setArg("color1", Color.WHITE)
            hmwf.setArg("color2", Color.BLACK)
            hmwf.setArg("color3", Color.GRAY)
            hmwf.setArg("gamma", 0f)
            hmwf.setArg("glow", 0f)
            hmwf.setArg("thickness", 10f)
            hmwf.setArg("transparency_mode", 0)
            return hmwf
        }
    }

}
