/*
 * Fills a shader program with two float uniforms, intensity and radius, each defaulting to 0 when
 * missing. create sets both values along with the source and then calls initLocusFields.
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

class CrtContrast : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean = true

    override fun doInverseModelTransform() = true

    /**
     * getProgramFileName and getName return different strings, so changing one does not change the
     * other.
     */
    override fun getProgramFileName(): String = "glitch_local_horizontal_contrast"

    override fun getName(): String = "glitch_crt_contrast"

    override fun copy(): Filter {
        val result = CrtContrast()
        copyChildren(result)
        return result
    }

    /**
     * The uid does not depend on args, so changes to intensity or radius alter only the uniform
     * values and never the program identity.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Radius", 21, Filter.getFloat("radius", args, 0f))
    }

    companion object {
        val TAG: String = CrtContrast::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, radius: Float): Filter {
            val filter = CrtContrast()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("radius", radius)
            filter.initLocusFields()
            return filter
        }
    }
}
