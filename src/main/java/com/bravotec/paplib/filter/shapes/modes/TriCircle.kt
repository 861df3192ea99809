/*
 * Emits GLSL for three unit circles around the origin, shaded by parity. Points in one or three
 * circles are filled, and points in exactly two are empty.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class TriCircle : Mode() {
    override fun getName() = Shapes.TRI_CIRCLE.toString()

    /**
     * u_Separation 0 puts all three centres at the origin, so every point of the unit disc counts
     * 3 and is filled.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
            float r = u_Separation*0.02;
            float insides = 0.0;

            vec2 a = vec2(0.0, r);
            if (length(u-a) <= 1.0) ++insides;

            vec2 b = vec2(r*SQRT3_2, -r*0.5);
            if (length(u-b) <= 1.0) ++insides;

            vec2 c = vec2(-r*SQRT3_2, -r*0.5);
            if (length(u-c) <= 1.0) ++insides;

            float inside = fmod(insides, 2.0);
            return vec4(0.0, 0.0, 0.0, inside);
            """
}
