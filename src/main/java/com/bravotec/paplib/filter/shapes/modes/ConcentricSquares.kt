/*
 * Supplies the shader snippet for concentric square bands. Distance is measured as max(|u.x|,
 * |u.y|), so contours of equal distance are squares.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class ConcentricSquares : Mode() {

    override fun getName(): String {
        return Shapes.CONCENTRIC_SQUARES.toString()
    }

    /**
     * Each 2-unit band shares one random width offset keyed by its index. With no variability, the
     * inner unit of each band is drawn and the outer unit is left clear.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float len = max(abs(u.x), abs(u.y));
            float index = floor(len/2.0);
            float var = u_Variability*0.01 * rand2relSeeded(vec2(index, index), u_Seed).x * 2.0;
            float inside = (fmod(len, 2.0) < 1.0+var) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
