/*
 * Supplies the shader snippet registered as SPLIT2: a checkerboard whose squares shrink row by row
 * away from y = 0, with the lower half drawn as a shifted negative.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class GradientCheckerboard : Mode() {

    override fun getName(): String {
        return Shapes.SPLIT2.toString()
    }

    /**
     * size drops by 0.0025*u_Thickness per unit of |u.y|, so thickness 20 keeps full cells in row
     * 0 and squares of half-width 0.4 in row 2. Below zero, adding 1 to x swaps the cell parity
     * before the result is inverted.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            if (u.y<0.0) u.x += 1.0;
            vec2 f = floor(u);
            vec2 d = abs(u-f-0.5);
            float size = 0.5 - floor(abs(u.y)) * u_Thickness*0.0025;
            bool inside = fmod(f.x+f.y, 2.0)==0.0 && d.x<size && d.y<size;
            if (u.y<0.0) inside = !inside;
            return vec4(0.0, 0.0, 0.0, inside?1.0:0.0);
            """
    }
}
