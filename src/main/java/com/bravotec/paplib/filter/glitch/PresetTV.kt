/*
 * A filter draws the source through the glitch_preset_tv GL program, placed by a model position
 * and a fixed scale, with the inverse model transform turned on. create stores every argument on a
 * new instance and then calls initLocusFields. At render time completeProgram reads intensity,
 * balance and brightness back out of the args map and adds them to the program as float uniforms.
 * Every instance reports the same program uid.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class PresetTV() : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Each missing argument falls back to 0, so an instance built without create sends zero
        // intensity, balance and brightness.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Balance", 21, Filter.getFloat("balance", args, 0f))
        program.add("u_Brightness", 21, Filter.getFloat("brightness", args, 0f))
    }

    override fun copy(): Filter {
        val ret = PresetTV()
        super.copyChildren(ret)
        return ret
    }

    override fun getName(): String {
        return "glitch_preset_tv"
    }

    override fun getProgramFileName(): String {
        return "glitch_preset_tv"
    }

    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        // The args are ignored, so every PresetTV returns the one uid made when the companion was
        // initialised, whatever its argument values.
        return uid
    }

    override fun doInverseModelTransform() = true

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(
            source: Filter?, intensity: Float, balance: Float, brightness: Float,
            tx: Float, ty: Float): Filter {
            val prop = PresetTV()
            prop.setArg("source", source)
            prop.setArg("intensity", intensity)
            prop.setArg("brightness", brightness)
            prop.setArg("balance", balance)
            prop.setArg("model_x", tx)
            prop.setArg("model_y", ty)
            // The scale is fixed at 0.3 and no model_angle is set here, so the angle is left to
            // whatever default the base class applies.
            prop.setArg("model_scale", 0.3f)
            // This is called last, once every argument is in place.
            prop.initLocusFields()
            return prop
        }

        val TAG = PresetTV::class.java.toString()
    }
}
