/*
 * Sets up a random-field color-dispersion GL pass that uploads only intensity and seed uniforms,
 * leaving model position, angle and scale to the ImageGeomTransformGL base through the args that
 * create stores. It returns true from supplyInverseModelTransform and keys its program on a uid
 * shared by all instances. create fills every argument before it calls initLocusFields, so that
 * call runs with the full set in place.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class ColorDispersionRandomField : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        // Intensity falls back to 0 here, so a filter built without create and without an
        // intensity argument uploads zero intensity.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
    }

    override fun copy(): Filter {
        val f = ColorDispersionRandomField()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "color_dispersion_random_field"

    override fun getProgramFileName(): String = "color_dispersion_random_field"

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = ColorDispersionRandomField::class.java.toString()

        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float): Filter {
            val filter = ColorDispersionRandomField()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            // The model origin is placed at 1000, 1000 rather than at 0, unlike in
            // ColorDispersionGL.create.
            filter.setArg("model_x", 1000f)
            filter.setArg("model_y", 1000f)
            filter.setArg("model_angle", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("random_seed", 0f)
            filter.initLocusFields()
            return filter
        }
    }
}
