/*
 * Emits GLSL for the outline of a regular polygon with u_Count sides. Alpha is 1.0 only on a band
 * just inside the edge.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class PolygonBorder : Mode() {
    override fun getName() = Shapes.EQ_TRIANGLE.toString()

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext) = """#include polygon""".trimIndent()

    /**
     * d is divided by the edge distance dd, so u_Thickness is a percent of dd. At 10 with u_Count
     * 4, the band is about 0.07 deep at edge midpoints and 0.1 at vertices.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
    vec2 p = getPolygonAngleDistance(u);
    float a = p.x;
    float d = p.y;

    float alpha = M_PI/u_Count;
    a = a<=1.0 ? a : (2.0-a);
    float da = a*alpha;
    float dd = (cos(alpha) / cos(da));
    //float inside = d < dd && d> dd-0.01*u_Thickness? 1.0 : 0.0;
    float r = d/dd;
    float inside = r<1.0 && r> 1.0-0.01*u_Thickness? 1.0 : 0.0;
    return vec4(0.0, 0.0, 0.0, inside);
            """
}
