/*
 * Builds a per-pixel GL color filter that tints an image with three colors, each tied to its own
 * placement given by an x, y and scale. create stores every parameter as a named argument, and
 * completeProgram later reads those same keys back from args, falls back to defaults where needed,
 * and uploads the values to the program named by getProgramFileName. Every instance reports one
 * shared program id from the companion, whatever its arguments, so instances differ only in the
 * uniform values they upload.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class TriColorizeGL : ImagePerPixelTransformGL() {
    override fun getProgramFileName(): String {
            return "color_tri_colorize"
        }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "color_tri_colorize_gl"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    public override fun copy(): Filter {
        var copy: Filter = TriColorizeGL()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Keys here must match the names written in create. Any missing key falls back to the
        // default given, so an empty args map yields intensity 100, saturation 50 and three gray
        // colors.
        program.add("u_Intensity", 21, getFloat("intensity", args, 100.0f))
        program.add("u_Saturation", 21, getFloat("saturation", args, 50.0f))
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))
        program.add("u_Color3", 24, colorToFloat4(getInt("color3", args, Color.GRAY)))
        // Each placement becomes a transform whose last argument is always 0.0f. The matrix is
        // inverted before upload, so the shader gets the mapping opposite to the one built from x,
        // y and scale. With no args the defaults are x 0, y 0 and scale 1.
        val x1 = getFloat("x1", args, 0.0f)
        val y1 = getFloat("y1", args, 0.0f)
        val scale1 = getFloat("scale1", args, 1.0f)
        program.add(
            "u_ModelTransform1",
            33,
            ImageTransformGL.Companion.inverse(
                ImageTransformGL.Companion.getTransform(
                    x1,
                    y1,
                    scale1,
                    0.0f
                )
            ).array
        )
        // Same steps as the first placement, applied to the second color.
        val x2 = getFloat("x2", args, 0.0f)
        val y2 = getFloat("y2", args, 0.0f)
        val scale2 = getFloat("scale2", args, 1.0f)
        program.add(
            "u_ModelTransform2",
            33,
            ImageTransformGL.Companion.inverse(
                ImageTransformGL.Companion.getTransform(
                    x2,
                    y2,
                    scale2,
                    0.0f
                )
            ).array
        )
        // Each placement's keys are read on their own, so setting only x3 leaves y3 and scale3 at
        // 0 and 1.
        val x3 = getFloat("x3", args, 0.0f)
        val y3 = getFloat("y3", args, 0.0f)
        val scale3 = getFloat("scale3", args, 1.0f)
        program.add(
            "u_ModelTransform3",
            33,
            ImageTransformGL.Companion.inverse(
                ImageTransformGL.Companion.getTransform(
                    x3,
                    y3,
                    scale3,
                    0.0f
                )
            ).array
        )
    }

    companion object {
        val TAG: String = RGBFilterDesaturationGL::class.java.toString()
        /**
         * Generated once when the companion is first loaded, and returned by getProgramUid for
         * every instance and every args map.
         */
        internal var uid: Long = GLUtilities.generateUid()
        @JvmStatic
        fun create(
            source: Filter?,
            color1: Int,
            color2: Int,
            color3: Int,
            intensity: Float,
            saturation: Float,
            x1: Float,
            y1: Float,
            scale1: Float,
            x2: Float,
            y2: Float,
            scale2: Float,
            x3: Float,
            y3: Float,
            scale3: Float
        ): Filter {
            // Arguments are only stored by name and nothing is checked here; a null source is
            // passed to setArg as given.
            val filter = TriColorizeGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("saturation", saturation)
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)
            filter.setArg("color3", color3)
            filter.setArg("x1", x1)
            filter.setArg("y1", y1)
            filter.setArg("scale1", scale1)
            filter.setArg("x2", x2)
            filter.setArg("y2", y2)
            filter.setArg("scale2", scale2)
            filter.setArg("x3", x3)
            filter.setArg("y3", y3)
            filter.setArg("scale3", scale3)
            return filter
        }
    }
}
