/*
 * Wraps the stat_hough GL program as a filter over one source, and every instance returns the same
 * companion uid as its program id, whatever its args. The create factory fixes an aspect_ratio of
 * 1, and completeProgram adds no uniforms of its own.
 */
package com.bravotec.paplib.filter.statistical

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities
import kotlin.jvm.JvmStatic

class HoughTransform : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    /**
     * Left empty, so the program receives no extra uniforms from this class.
     */
    override fun completeProgram(
        program: DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
    }

    override fun getName() = "stat_hough"

    override fun getProgramFileName() = "stat_hough"

    override fun copy(): Filter {
        val filter = HoughTransform()
        super.copyChildren(filter)
        return filter
    }

    companion object {
        val TAG = HoughTransform::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter): Filter =
            HoughTransform().apply {
                setArg("source", source)
                setArg("aspect_ratio", 1f)
            }
    }
}
