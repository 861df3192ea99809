/*
 * Abstract base for shape modes that builds a shader source string from a style-selected template
 * and keeps one generated uid per style name.
 */
package com.bravotec.paplib.filter.shapes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLUtilities
import java.util.HashMap

abstract class Mode {
    abstract fun getName(): String

    val uids = HashMap<String, Long>()

    /**
     * Assigns a uid the first time a style is seen and returns the same one afterwards; for
     * example, two calls with no style arg both get the uid stored under "none".
     */
    fun getUid(args: HashMap<String, Value>): Long {
        val style = getStyle(args)
        var ret: Long? = uids[style]
        if (ret == null) {
            ret = GLUtilities.generateUid()
            uids.put(style, ret)
        }
        return ret
    }

    /**
     * A missing style arg or a non-String value both map to "none".
     */
    private fun getStyle(args: HashMap<String, Value>): String {
        val sv: Value? = args["style"]
        val v = sv?.value
        var result = "none"
        if (v is String) result = v.toString()
        return result
    }

    open fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext): String {

        val style = getStyle(args)
        val s: String
        // Only COLOR_ADJUST picks shapeColorAdjusted; DISPLACEMENT and every other style,
        // including "none", use shapeTransformed.
        if(style == ShapesGL.DISPLACEMENT) s = ShapesGL.shapeTransformed
        else if(style == ShapesGL.COLOR_ADJUST) s = ShapesGL.shapeColorAdjusted
        else s =  ShapesGL.shapeTransformed

        val vs = ShapesGL.program.eval(getInsideCode(args, evalContext), getHeaderCode(args, evalContext), s)
        return GLUtilities.decodeLines(vs, evalContext)
    }

    open fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "" //to override...
    }

    open fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "" //to override...
    }
}
