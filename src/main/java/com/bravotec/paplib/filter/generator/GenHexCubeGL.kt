/*
 * Builds a generator filter whose output comes from the GLSL program generator_hex_cubes rather
 * than from an input bitmap. create stores the four colors, thickness and transform values as
 * named arguments. Later, completeProgram reads the colors and thickness back from the argument
 * map and hands them to the program as uniforms. Keys written by create must match the keys
 * completeProgram reads, and each read has its own fallback for a missing key.
 */
package com.bravotec.paplib.filter.generator

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class GenHexCubeGL : ImageGeomTransformGL() {

    companion object {
        /**
         * Generated once when the companion object is first used. getProgramUid returns it for
         * every instance and every argument map, so all GenHexCubeGL filters share one program id.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = GenHexCubeGL::class.java.toString()

        /**
         * Create custom filter
         */
        fun create(color1: Int, color2: Int, color3: Int, color4: Int, thickness: Float, scale: Float, angle: Float): Filter {
            // The filter is fully configured inside apply before it is returned. Thickness, scale
            // and angle pass straight through, while model_x and model_y start at 0 and
            // aspect_ratio at 1.
            return GenHexCubeGL().apply {
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("color3", color3)
                setArg("color4", color4)
                // Position
                setArg("model_x", 0.0f)
                // The model_* and aspect_ratio keys are not read by completeProgram in this class.
                setArg("model_y", 0.0f)
                setArg("model_scale", scale)
                setArg("model_angle", angle)
                setArg("aspect_ratio", 1.0f)

                setArg("thickness", thickness)
            }
        }
    }


    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Color gradient
        val color1: Int = getInt("color1", args, Color.BLACK)
        val color2: Int = getInt("color2", args, Color.WHITE)
        val color3: Int = getInt("color3", args, Color.BLACK)
        val color4: Int = getInt("color4", args, Color.WHITE)

        // 24 = vec4 uniform, 21 = float uniform
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_Color3", 24, colorToFloat4(color3))
        program.add("u_Color4", 24, colorToFloat4(color4))

        // A missing thickness sends 0.0, while create(..., thickness = 2f, ...) sends 2.0.
        program.add("u_Thickness", 21, getFloat("thickness", args, 0.0f))
    }

    override fun requiresSourceBitmap() = false


    override fun copy(): Filter {
        // The new instance gets its state only through copyChildren from the base class, because
        // this class declares no instance fields of its own.
        val c = GenHexCubeGL()
        this.copyChildren(c)
        return c
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    /**
     * Unique name of this filter
     */
    override fun getName() = "generator_hex_cubes"

    /**
     * File name of the GLSL program.
     */
    override fun getProgramFileName() = "generator_hex_cubes"


    override fun isIntensityBlendable() = true
}
