/*
 * Supplies the shader snippet for a filled equilateral triangle. The header code asks for the
 * shape_eq_triangle include, and the inside code sets alpha from inEqTriangle(u).
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class EqTriangle : Mode() {

    override fun getName(): String {
        return Shapes.EQ_TRIANGLE.toString()
    }

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "#include shape_eq_triangle"
    }

    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float inside = inEqTriangle(u) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
