/*
 * Supplies the shader snippet for a ring: alpha is 1 where length(u) lies between 1 -
 * 0.01*u_Thickness and 1.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class CircleBorder : Mode() {

    override fun getName(): String {
        return Shapes.CIRCLE_BORDER.toString()
    }

    /**
     * Thickness 20 gives the band 0.8 to 1. At thickness 100 or more the inner bound drops to 0 or
     * below, so the whole disc fills.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float len = length(u);
            float scale = 1.0 - 0.01*u_Thickness;
            float inside = (len <= 1.0 && len >= scale) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
