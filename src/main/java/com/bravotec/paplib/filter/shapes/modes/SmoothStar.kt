/*
 * Emits GLSL for a star with u_Count rounded points whose outline follows a cosine between an
 * inner and an outer radius.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class SmoothStar : Mode() {
    override fun getName() = Shapes.SMOOTH_STAR.toString()

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext) = """#include polygon""".trimIndent()

    /**
     * a needs no folding because the cosine is symmetric about a=1, the tip at radius 1. At a 0 or
     * 2 the outline dips to 1-k: 0.5 for u_Count 5, 0.75 for 12.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
    vec2 p = getPolygonAngleDistance(u);
    float a = p.x;
    float d = p.y;

    float k = 0.5 * (u_Count <= 6.0 ? 1.0 : 6.0/u_Count);
    float inside = d < (1.0-k) + k*0.5 * (1.0+cos((a-1.0) * M_PI)) ? 1.0 : 0.0;
    return vec4(0.0, 0.0, 0.0, inside);
            """
}
