/*
 * Supplies the shader snippet for a triangular outline. A pixel is drawn when it is inside the
 * triangle but outside a copy shrunk to 1 - 0.01*u_Thickness of full size.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class EqTriangleBorder : Mode() {

    override fun getName(): String {
        return Shapes.EQ_TRIANGLE_BORDER.toString()
    }

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "#include shape_eq_triangle"
    }

    /**
     * Multiplying u by scale has the same effect as shrinking the triangle. Thickness 10 gives
     * scale ≈ 1.111, leaving an inner triangle at 0.9 of full size.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float scale = 1.0/(1.0 - 0.01*u_Thickness);
            float inside = inEqTriangle(u) && !inEqTriangle(u*scale) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
