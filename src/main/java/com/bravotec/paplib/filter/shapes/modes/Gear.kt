/*
 * Supplies the shader snippet for a gear, built on the polygon include. getPolygonAngleDistance
 * gives each pixel a sector position a and a distance d; teeth reach radius 1 and the rest of the
 * rim stops at 1 - k.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Gear : Mode() {

    override fun getName(): String {
        return Shapes.GEAR.toString()
    }

    override fun getHeaderCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return "#include polygon"
    }

    /**
     * k is 0.4 for up to six sectors and 2.4/u_Count above that, so a count of 12 gives a tooth
     * depth of 0.2. Teeth cover a < 0.5 and a > 1.5, the two ends of the 0..2 range.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
    vec2 p = getPolygonAngleDistance(u);
    float a = p.x;
    float d = p.y;

    bool ins;
    float k = 0.4 * (u_Count <= 6.0 ? 1.0 : 6.0/u_Count);
    if (a<=1.0) {
        ins = d < (1.0-k) + k*((a<0.5) ? 1.0 : 0.0);
    }
    else {
        ins = d < (1.0-k) + k*(((2.0-a)<0.5) ? 1.0 : 0.0);
    }

    float inside = ins ? 1.0 : 0.0;
    return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
