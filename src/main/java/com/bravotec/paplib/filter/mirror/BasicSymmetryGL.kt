/*
 * Feeds the two-half mirror shader. completeProgram works out each half's flips, using defaults
 * that depend on the orientation, and sends the layout, offset, zoom and two sign pairs as
 * uniforms. It overrides neither supplyInverseModelTransform nor isIntensityBlendable, so both
 * keep the base class behaviour. All instances share one uid.
 */
package com.bravotec.paplib.filter.mirror

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

/**
 * The GL form of MirrorImage: the frame is split in two halves, side by side (orientation true)
 * or one above the other (orientation false), and each half shows the source covering it,
 * zoomed by scale, moved by offset_x and offset_y (fractions of the width) and flipped by its
 * flip_x/flip_y pair; by default the second half is flipped across the split. aspect_ratio is the
 * output ratio, as in the other GL filters.
 */
class BasicSymmetryGL : ImageGeomTransformGL() {

    override fun getName(): String {
        return "basic_sym_gl"
    }

    override fun getProgramFileName(): String {
        return "mirror_basic_sym"
    }

    override fun copy(): Filter {
        val cp = BasicSymmetryGL()
        copyChildren(cp)
        return cp
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        // true (the default) puts the halves side by side. It also chooses the default flips of
        // the second half.
        val horizontal = Filter.getBoolean("orientation", args, true)
        val flipX1 = Filter.getBoolean("flip_x1", args, false)
        val flipY1 = Filter.getBoolean("flip_y1", args, false)
        // By default a side-by-side layout flips half two in x only and a stacked layout flips it
        // in y only, so half two mirrors half one across the split. Explicit flip_x2 and flip_y2
        // args override this.
        val flipX2 = Filter.getBoolean("flip_x2", args, horizontal)
        val flipY2 = Filter.getBoolean("flip_y2", args, !horizontal)
        // 10 is the int uniform type, 21 the float one, 22 the vec2 one
        program.add("u_Orientation", 10, if (horizontal) 1 else 0)
        program.add("u_Offset", 22, floatArrayOf(Filter.getFloat("offset_x", args, 0.0f), Filter.getFloat("offset_y", args, 0.0f)))
        // A missing scale gives 1, so the source is not zoomed.
        program.add("u_Scale", 21, Filter.getFloat("scale", args, 1.0f))
        // Each flip flag becomes a sign: false gives 1 and true gives −1. For example, flip_x1
        // true with flip_y1 false gives (−1, 1).
        program.add("u_Flip1", 22, floatArrayOf(if (flipX1) -1f else 1f, if (flipY1) -1f else 1f))
        program.add("u_Flip2", 22, floatArrayOf(if (flipX2) -1f else 1f, if (flipY2) -1f else 1f))
    }

    companion object {

        val TAG = BasicSymmetryGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()
    }
}
