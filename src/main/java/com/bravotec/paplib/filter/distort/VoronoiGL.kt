/*
 * Sets up a GPU Voronoi displacement pass. When the filter is evaluated, completeProgram reads
 * float and string arguments, sends them as shader uniforms, and looks up the cell-center
 * distribution for the selected mode in a shared companion map. That distribution fills
 * interleaved x,y arrays of centers and, when it has them, displacements. The companion create
 * overloads build instances by setting default arguments, and each longer overload calls the
 * shorter one before adding its own keys. Every instance returns the same companion uid from
 * getProgramUid, whatever the args.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.Random

class VoronoiGL : ImageGeomTransformGL() {


    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "voronoi_gl"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String {
        return "distort_voronoi_displace_gen"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val f = VoronoiGL()
        copyChildren(f)
        return f
    }

    @Throws(EvalException::class)
    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: java.util.HashMap<String, Value>,
            outWidth: Float, outHeight: Float,
            evalContext: EvalContext) {

        val distortion = Filter.getFloat("distortion", args, defaultIntensity)
        val regularity = Filter.getFloat("regularity", args, 100f)
        // The default is derived from regularity, so regularity 70 gives variability 30 unless a
        // "variability" argument is set.
        val variability = Filter.getFloat("variability", args, 100f - regularity)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val perturbation = Filter.getFloat("perturbation", args, 0f)
        val radiusVariability = 0f
        val blend = Filter.getFloat("lowres_color_bleed", args, 0f)
        val modeType = Filter.getString("mode", args, "SPIRAL")

        program.add("u_RadiusVariability", 21, radiusVariability)
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, blend)

        // An unknown mode gives null here, which makes count 0 and skips uploading centers and
        // displacements.
        val distribution = distributions[modeType]
        // Each cell takes two array slots, one for x and one for y. If maxArraySize were 256, at
        // most 128 cells are uploaded, and a distribution reporting 300 cells is cut to 128.
        val maxCount = GLFrameBufferWorker.maxArraySize / 2
        val count = Math.min(maxCount, distribution?.getCount() ?: 0)
        program.add("u_Count", 21, count)

        if (distribution != null) {

            // The layout is interleaved: slot i belongs to cell i/2, with even slots holding x and
            // odd slots holding y. For example, slot 5 is the y of cell 2. getPos is called once
            // per component, so it runs twice for each cell.
            val centers = FloatArray(count * 2, { it ->
                val cell = it / 2
                if ((it % 2) == 0) distribution.getPos(cell, variability).x else distribution.getPos(cell, variability).y
            })
            program.add("u_Centers", 220, centers)

            // u_Displacements is only added when the distribution reports displacements.
            if (distribution.hasDisplacements()) {

                val displacements = FloatArray(count * 2, { it ->
                    val cell = it / 2
                    if ((it % 2) == 0) distribution.getDisplacement(cell, variability).x else distribution.getDisplacement(cell, variability).y
                })
                program.add("u_Displacements", 220, displacements)

            }
        }

    }

    companion object {
        /**
         * The map is shared by all instances and keyed by the "mode" argument; "SPIRAL" is the
         * fallback mode in completeProgram.
         */
        val distributions = HashMap<String, Distribution>()

        init {
            distributions["SPIRAL"] = Spiral()
            distributions["INLINE"] = InLine()
            distributions["HEX"] = Hex()
            distributions["CIRCLE"] = Circle()
            distributions["CIRCLE2"] = Circle2()
        }

        /**
         * Generated once per class load and returned by every instance's getProgramUid.
         */
        internal var uid = GLUtilities.generateUid()

        val rnd = Random()
        val TAG = VoronoiGL::class.java.toString()

        fun create(source: Filter,
                   mode: String,
                   regularity: Float,
                   intensity: Float,
                   scale: Float, perturbation: Float, radiusVariability: Float, balance: Float): Filter {
            // Builds on the six-argument overload, then replaces the 0 that the base overload set
            // for balance and radius_variability.
            val f = create(source, mode, regularity, intensity, scale, perturbation)
            f.setArg("balance", balance)
            f.setArg("radius_variability", radiusVariability)
            return f
        }

        fun create(source: Filter,
                   mode: String,
                   regularity: Float,
                   intensity: Float,
                   scale: Float, perturbation: Float): Filter {
            val f = create(source, mode, regularity, intensity, scale)
            f.setArg("perturbation", perturbation)
            f.setArg("count", 3)
            return f
        }

        fun create(source: Filter?,
                   mode: String,
                   regularity: Float,
                   intensity: Float,
                   scale: Float): Filter {
            // Sets distortion to 0 explicitly, so completeProgram's defaultIntensity fallback for
            // distortion does not apply to filters built here.
            val f = VoronoiGL()
            f.setArg("source", source)
            f.setArg("mode", mode)
            f.setArg("regularity", regularity)
            f.setArg("intensity", intensity)
            f.setArg("distortion", 0f)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_angle", 0f)
            f.setArg("model_scale", scale)
            f.setArg("balance", 0f)
            f.setArg("radius_variability", 0f)
            f.setArg("mode", mode)
            f.setArg("lowres_color_bleed", 0f)

            return f
        }
    }
}
