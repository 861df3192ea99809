/*
 * Emits GLSL for horizontal stripes that narrow as |u.y| grows, with fill inverted below the x
 * axis.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class QuadraticLineGradient: Mode() {
    override fun getName() = Shapes.SPLIT2.toString()

    /**
     * With u_Thickness 10 the exponent is 2.0. For y 1.5, floor(2.25) is 2, which is even, so the
     * point is inside. For y -1.5 the result is flipped to outside.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
            float Y = u.y;//floor(u.y);
            bool inside = fmod(floor(pow(abs(Y), 1.9+u_Thickness*0.01)), 2.0)==0.0;
            if (u.y<0.0) inside = !inside;
            return vec4(0.0, 0.0, 0.0, inside?1.0:0.0);
            """
}
