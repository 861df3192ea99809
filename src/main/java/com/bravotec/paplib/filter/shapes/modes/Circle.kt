/*
 * Supplies the shader snippet for a filled disc. Alpha is 1 where u lies within radius 1 of the
 * origin and 0 elsewhere, and RGB stays black.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Circle : Mode() {

    override fun getName(): String {
        return Shapes.CIRCLE.toString()
    }

    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float inside = length(u) <= 1.0 ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
