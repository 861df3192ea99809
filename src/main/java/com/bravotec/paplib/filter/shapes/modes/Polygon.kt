/*
 * Emits GLSL that fills a regular polygon with u_Count sides, returning coverage as alpha 1.0 or
 * 0.0.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Polygon : Mode() {
    override fun getName() = Shapes.EQ_TRIANGLE.toString()

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext) = """#include polygon""".trimIndent()

    /**
     * After folding, a is 0 at an edge midpoint and 1 at a vertex. With u_Count 4, the limit
     * cos(alpha)/cos(da) runs from about 0.707 to 1.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
    vec2 p = getPolygonAngleDistance(u);
    float a = p.x;
    float d = p.y;

    float alpha = M_PI/u_Count;
    a = a<=1.0 ? a : (2.0-a);
    float da = a*alpha;
    float inside = d < (cos(alpha) / cos(da)) ? 1.0 : 0.0;
    return vec4(0.0, 0.0, 0.0, inside);
            """
}
