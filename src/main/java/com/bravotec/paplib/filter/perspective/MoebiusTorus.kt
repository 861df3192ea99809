/*
 * Sets up a GL geometry-transform filter that draws the source image with the
 * perspective_moebius_map shader program. The base class calls completeProgram with the evaluated
 * arguments. That method turns them into shader uniforms: a model matrix and its inverse built
 * from position, scale and two rotations, a set of numeric shading values, an integer background
 * mode, an optional extra bitmap on texture unit 2, and a light-source matrix with its colours.
 * The companion's create factory fills in defaults for most of these arguments, plus view and
 * texture settings read elsewhere. Every instance reports the same program id.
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
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class MoebiusTorus : ImageGeomTransformGL() {
    override fun getName(): String = "perspective_moebius_map"

    override fun getProgramFileName(): String {
        return "perspective_moebius_map"
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun mirrorTexture(): Boolean {
        return true
    }

    /**
     * Returns true here, while the two planar height-map filters in this package leave this to the
     * base class.
     */
    override fun supplyInverseViewTransform(): Boolean {
        return true
    }

    /**
     * This class cannot be subclassed, so this is always true and completeProgram always uploads
     * u_InverseModel3DTransform next to the forward matrix.
     */
    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // backplane
        val modelX = Filter.getFloat("model_x", args, 0.0f)
        val modelY = Filter.getFloat("model_y", args, 0.0f)

        val rotX = Filter.getFloat("rotation_x", args, 0.0f)
        val rotY = Filter.getFloat("rotation_y", args, 0.0f)
        val modelScale = Filter.getFloat("model_scale", args, 1.0f)
        Filter.getFloat("model_angle", args, 0.0f)

        // Matrix4f post-multiplies, so a model point is rotated about x first, then about y, then
        // moved to (model_x, model_y, -model_scale). Each rotation argument is multiplied by 60 to
        // give degrees: rotation_x 0.5 gives a 30-degree turn about the y axis, and rotation_y
        // turns about x with its sign flipped.
        val modelMatrix = Matrix4f()
        modelMatrix.translate(modelX, modelY, -modelScale)
        modelMatrix.rotate(rotX * 60, 0f, 1f, 0f)
        modelMatrix.rotate(-rotY * 60, 1f, 0f, 0f)

        // The copy is inverted because inverse() overwrites the matrix it is called on. A rotation
        // followed by a translation is always invertible, so the copy ends up holding the exact
        // inverse.
        val inverseModelMatrix = Matrix4f(modelMatrix.array)
        inverseModelMatrix.inverse()

        // uniform type codes are the ones understood by GLFrameBufferWorker.DefaultProgram
        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform()) program.add("u_InverseModel3DTransform", 34, inverseModelMatrix.array)

        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
        // The shader receives one less than the argument, so the count of 2 stored by create
        // arrives as 1.
        program.add("u_Count", 21, Filter.getFloat("count", args, 0f) - 1)
        // Intensity maps to 100 - 2 * intensity: 0 gives 100, 50 (the value create uses) gives 0,
        // and 100 gives -100.
        program.add("u_Intensity", 21, 100 - Filter.getFloat("intensity", args, 0f) * 2)
        // Reflectivity uses the same mapping, so create's 35 becomes 30.
        program.add("u_Balance", 21, 100 - 2 * Filter.getFloat("reflectivity", args, 0f))
        program.add("u_Blend", 21, Filter.getFloat("blend", args, 0f))
        program.add("u_Radius", 21, Filter.getFloat("radius", args, 0f))

        val bgMode = Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)
        // Any string not listed falls through to 0 and raises no error. The default, DOUBLE_PLANE,
        // gives 1.
        val bgModeInt = when (bgMode) {
            Constants.DOUBLE_PLANE -> 1
            Constants.BOX_MAP -> 2
            Constants.FIXED -> 3
            else -> 0
        }
        program.add("u_BackgroundMode", 10, bgModeInt)

        // wvl2
        val tex2Id = Filter.getBitmap("source3", args, null)
        // When a source3 bitmap exists, it is bound on texture unit 2 with a fit transform
        // computed from its aspect ratio and the output's; a 1920x1080 bitmap gives about 1.78.
        // Without one, a nine-float all-zero u_Tex2Transform is sent instead.
        if (tex2Id != null) {
            val tex2AspectRatio = tex2Id.width.toFloat() / tex2Id.height
            val imageAspectRatio = outWidth / outHeight
            val tex2Transform = ImageTransformGL.getFitTransform(tex2AspectRatio, imageAspectRatio, 0f, 0f, 1f, 0f)
            program.addTexture(2, tex2Id, tex2Transform.array)
        } else {
            program.add("u_Tex2Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
        // Defaults to fully transparent black, the same value create stores.
        program.add("u_Color", 24, colorToFloat4(Filter.getInt("color3", args, Color.argb(0, 0, 0, 0))))

        // light source
        val lightSourceDistance = Filter.getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lightSourceDistance)

        val lightSourceAngleX = Filter.getFloat("light_source_angle_x", args, 0f)
        val lightSourceAngleY = Filter.getFloat("light_source_angle_y", args, 0f)

        // angles are given in radians, rotate() expects degrees
        val lightSourceMatrix = Matrix4f()
        // The angle_y rotation is about the y axis and the angle_x rotation is about the x axis.
        // create's 0.4 rad comes to about 22.9 degrees for each.
        lightSourceMatrix.rotate(lightSourceAngleY * 180 / Math.PI.toFloat(), 0f, 1f, 0f)
        lightSourceMatrix.rotate(lightSourceAngleX * 180 / Math.PI.toFloat(), 1f, 0f, 0f)

        // Because of post-multiplication, this translation is applied before the rotations. The
        // light therefore starts at (0, 0, distance) and is then tilted, staying that far from the
        // origin. With zero angles and the default 10, it sits at (0, 0, 10).
        lightSourceMatrix.translate(0f, 0f, lightSourceDistance)

        program.add("u_LightSourceTransform", 34, lightSourceMatrix.array)
        program.add("u_AmbientColor", 24, colorToFloat4(Filter.getInt("color1", args, Color.GRAY)))
        program.add("u_SourceColor", 24, colorToFloat4(Filter.getInt("color2", args, Color.GRAY)))
        program.add("u_Specular", 21, Filter.getFloat("specular", args, 0f))
    }

    /**
     * The new instance gets no state of its own here; whatever it shares with this filter comes
     * from copyChildren.
     */
    override fun copy() : Filter {
        val copy = MoebiusTorus()
        copyChildren(copy)
        return copy
    }

    /**
     * Ignores args, so every instance and every argument set report the single id generated when
     * the companion object is initialised.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    companion object {
        val TAG = MoebiusTorus::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float) : Filter {
            val filter = MoebiusTorus()
            filter.setArg("source", source)
            filter.setArg("background_mode", Constants.SPHERE_MAP)
            filter.setArg("model_scale", Constant(0.5f))
            filter.setArg("rotation_x", Constant(rx))
            filter.setArg("rotation_y", Constant(ry))
            filter.setArg("rotation_z", Constant(0.0f))
            filter.setArg("model_x", Constant(0.0f))
            filter.setArg("model_y", Constant(0.0f))
            filter.setArg("view_scale", Constant(scale))
            filter.setArg("view_x", Constant(0.0f))
            filter.setArg("view_y", Constant(0.0f))
            filter.setArg("view_angle", Constant(0.0f))
            filter.setArg("tex_scale", Constant(1.0f))
            filter.setArg("tex_x", Constant(0.0f))
            filter.setArg("tex_y", Constant(0.0f))
            filter.setArg("tex_angle", Constant(0.0f))
            filter.setArg("phase", Constant(0.0f))
            filter.setArg("count", 1)
            filter.setArg("intensity", 50.0)
            filter.setArg("radius", 7.0)
            filter.setArg("reflectivity", 35.0)
            filter.setArg("blend", 0.0)

            filter.setArg("count", 2.0)
            filter.setArg("color_scheme", 0.0)
            filter.setArg("color1", Color.argb(255, 128, 128, 128)) // gray
            filter.setArg("color2", Color.argb(255, 0, 0, 0)) // black

            filter.setArg("color3", Color.argb(0, 0, 0, 0)) // none

            filter.setArg("specular", 0.0)

            filter.setArg("light_source_distance", 10f)
            // The same 0.4 rad is used for both light angles, so the light is tilted equally about
            // both axes.
            val lsAngle = 0.4f
            filter.setArg("light_source_angle_x", lsAngle)
            filter.setArg("light_source_angle_y", lsAngle)
            return filter
        }
    }
}
