/*
 * Supplies the shader snippet for a triangular outline around a smaller solid triangle, both
 * tested with inEqTriangle from the shape_eq_triangle include.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class EqTriangleInsideBorder : Mode() {

    override fun getName(): String {
        return Shapes.EQ_TRIANGLE_INSIDE_BORDER.toString()
    }

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "#include shape_eq_triangle"
    }

    /**
     * The outline spans from full size down to 1 - 0.01*u_Thickness, and the solid core is
     * everything inside 1 - 0.02*u_Thickness. With thickness 10 these sit at 0.9 and 0.8, leaving
     * a gap as wide as the outline.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float scale1 = 1.0/(1.0 - 0.01*u_Thickness);
            float scale2 = 1.0/(1.0 - 0.02*u_Thickness);
            float inside = (inEqTriangle(u) && !inEqTriangle(u*scale1))
                    || inEqTriangle(u*scale2) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
