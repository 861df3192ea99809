/*
 * Supplies the shader snippet registered as SPLIT4: horizontal lines on rounded rows whose spacing
 * grows by one each step. The lines are drawn above y = 0, and the pattern is inverted below it.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class LineGradient : Mode() {

    override fun getName(): String {
        return Shapes.SPLIT4.toString()
    }

    /**
     * ly visits rows 1, 4, 8, 13 and so on, and the loop checks ceil(0.2*u_Thickness) of them, so
     * thickness 20 marks rows 1, 4, 8 and 13. Row 0 never matches, so it stays clear just above
     * zero and filled just below.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float ay = abs(floor(u.y+0.5));
            bool s = false;
            float ly = 1.0;
            for(float d = 0.0; d<u_Thickness*0.2; ++d) {
                if (ay==ly) {
                    s = true;
                    break;
                }
                ly += d+3.0;
            }
            bool inside = (u.y>0.0 && s) || (u.y<=0.0 && !s);
            return vec4(0.0, 0.0, 0.0, inside?1.0:0.0);
            """
    }
}
