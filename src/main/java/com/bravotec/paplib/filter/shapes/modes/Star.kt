/*
 * Emits GLSL for a sharp star with u_Count points. Each ray's limit R is where it meets the
 * straight segment from an inner valley point at radius k1 to the outer tip on the unit circle.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Star: Mode() {
    override fun getName() = Shapes.STAR.toString()

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext) = """#include polygon""".trimIndent()

    /**
     * At a 0, tanda is 0 and R is k1, the valley. At a 1 the ray meets the tip at (cos alpha, sin
     * alpha), radius 1. u_Count 5 gives k 0.5 and so k1 0.5.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
    vec2 p = getPolygonAngleDistance(u);
    float a = p.x;
    float d = p.y;

    float k = 0.5 * (u_Count <= 6.0 ? 1.0 : 6.0/u_Count);
    float alpha = M_PI/u_Count;
    a = a<=1.0 ? a : (2.0-a);
    float da = a*alpha;

    float k1 = 1.0-k;
    float delta = sin(alpha)/(cos(alpha) - k1);
    float tanda = tan(da);
    float X = delta*k1 / (delta-tanda);
    float Y = tanda * X;
    float R = sqrt(X*X + Y*Y);
    float inside = d < R ? 1.0 : 0.0;
    return vec4(0.0, 0.0, 0.0, inside);
            """
}
