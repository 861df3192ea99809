/*
 * Emits GLSL for horizontal stripes with period 2 in u.y. Each filled band is widened by a
 * per-stripe random amount.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Stripes1 : Mode() {
    override fun getName() = Shapes.STRIPES1.toString()

    /**
     * Every u.y in one period shares the same index, so each stripe gets one random value from
     * u_Seed. With u_Variability 0, exactly half of each period is filled.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
            float index = floor(u.y/2.0);
            float var = u_Variability*0.01 * rand2relSeeded(vec2(index, index), u_Seed).x * 2.0;
            float inside = (fmod(u.y, 2.0) < 1.0+var) ? 1.0 : 0.0;
            return vec4(0.0, 0.0, 0.0, inside);
            """
}
