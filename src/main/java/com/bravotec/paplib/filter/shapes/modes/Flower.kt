/*
 * Supplies GLSL for the FLOWER shape mode: a header line and a body that returns alpha 1 inside
 * the petal outline and 0 outside. The petal depth k is 0.5 for up to six petals and 3/u_Count
 * beyond that, so twelve petals give 0.25 and the petals get shallower as their count grows.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Flower : Mode() {
    override fun getName() = Shapes.FLOWER.toString()

    /**
     * Only the polygon include goes ahead of the body. getPolygonAngleDistance, which the body
     * calls, is not defined in this mode's own code.
     */
    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext) = """#include polygon""".trimIndent()

    /**
     * One round petal per sector: the radius is 1 in the middle of the sector and falls along a
     * half sine to 1 - k at the sector edges, where two petals meet.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
    vec2 p = getPolygonAngleDistance(u);
    float a = p.x;
    float d = p.y;

    float k = 0.5 * (u_Count <= 6.0 ? 1.0 : 6.0/u_Count);
    float inside = d < (1.0-k) + k*sin(a*0.5*M_PI) ? 1.0 : 0.0;
    return vec4(0.0, 0.0, 0.0, inside);
            """
}
