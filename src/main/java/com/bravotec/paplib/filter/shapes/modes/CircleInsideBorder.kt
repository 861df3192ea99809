/*
 * Supplies the shader snippet for a ring around a smaller solid disc, with a gap between them as
 * wide as the ring.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class CircleInsideBorder : Mode() {

    override fun getName(): String {
        return Shapes.CIRCLE_INSIDE_BORDER.toString()
    }

    /**
     * Thickness acts as a percentage of the radius. With 10, the ring covers radii 0.9 to 1, the
     * gap 0.8 to 0.9, and the disc everything up to 0.8.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float len = length(u);
            float scale1 = 1.0 - 0.01*u_Thickness;
            float scale2 = 1.0 - 0.02*u_Thickness;
            float inside = (len <= 1.0 && len >= scale1) || len <= scale2  ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
