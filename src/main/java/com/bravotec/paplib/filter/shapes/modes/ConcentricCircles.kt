/*
 * Supplies the shader snippet for concentric rings repeating every 2 units of radius, where each
 * ring's width is shifted by a seeded random value.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class ConcentricCircles : Mode() {

    override fun getName(): String {
        return Shapes.CONCENTRIC_CIRCLES.toString()
    }

    /**
     * index numbers each 2-unit ring, so all of its pixels share one random offset. With
     * u_Variability 0, length 2.5 gives fmod 0.5 and is inside, while 3.5 gives 1.5 and is
     * outside.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float len = length(u);
            float index = floor(len/2.0);
            float var = u_Variability*0.01 * rand2relSeeded(vec2(index, index), u_Seed).x * 2.0;
            float inside = (fmod(len, 2.0) < 1.0+var) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
    }
}
