/*
 * Supplies the shader snippet for petals, built on the polygon include. The radius limit rises
 * linearly with the sector position a to 1 at a = 1, then falls back symmetrically toward a = 2.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Lotus : Mode() {

    override fun getName(): String {
        return Shapes.LOTUS.toString()
    }

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "#include polygon"
    }

    /**
     * k sets the petal depth: 0.5 for up to six sectors and 3/u_Count beyond that. The limit at a
     * = 0 or 2 is therefore 0.5 for six sectors and 0.75 for twelve.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
    vec2 p = getPolygonAngleDistance(u);
    float a = p.x;
    float d = p.y;

    bool ins;
    float k = 0.5 * (u_Count <= 6.0 ? 1.0 : 6.0/u_Count);
    if (a<=1.0) {
        ins = d < (1.0-k) + k*a;
    }
    else {
        ins = d < (1.0-k) + k*(2.0-a);
    }

    float inside = ins ? 1.0 : 0.0;
    return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
