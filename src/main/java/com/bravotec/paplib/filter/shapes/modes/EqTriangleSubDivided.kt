/*
 * Supplies the shader snippet for a triangle split into four smaller ones. It draws the union of
 * four inEqTriangle tests on shifted and scaled copies of u.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class EqTriangleSubDivided : Mode() {

    override fun getName(): String {
        return Shapes.EQ_TRIANGLE_SUBDIVIDED.toString()
    }

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "#include shape_eq_triangle"
    }

    /**
     * k makes each copy half size times (1 - 0.01*u_Thickness): thickness 0 gives k = 2, and
     * thickness 20 gives k = 2.5, or 0.4 of full size. a flips y to turn the middle copy over, b
     * is centred SQRT3_2/3 lower, and c and d sit 0.25 to either side in x and SQRT3_2/6 higher.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float k = 2.0/(1.0-u_Thickness*0.01);
            vec2 a = vec2(u.x*k, -u.y*k);
            vec2 b = vec2(u.x*k, (u.y+SQRT3_2/3.0)*k);
            vec2 c = vec2((u.x-0.25)*k, (u.y-SQRT3_2/6.0)*k);
            vec2 d = vec2((u.x+0.25)*k, (u.y-SQRT3_2/6.0)*k);
            float inside = inEqTriangle(a) || inEqTriangle(b) || inEqTriangle(c) || inEqTriangle(d) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
