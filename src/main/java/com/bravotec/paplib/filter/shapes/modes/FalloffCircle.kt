/*
 * Supplies the shader snippet for a disc with a soft edge. Alpha is 1 inside a hard core of radius
 * u_Hardness/100, 0 at radius 1 and beyond, and eases between the two.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class FalloffCircle : Mode() {

    override fun getName(): String {
        return Shapes.FALLOFF_CIRCLE.toString()
    }

    /**
     * The falloff is normalised to x in 0..1 and shaped by a quadratic rise to 0.25 at 1/3, a line
     * of slope 1.5 up to 0.75 at 2/3, and a mirrored quadratic to 1, so the slopes match at both
     * joins. Hardness 50 at radius 0.75 gives x = 0.5 and alpha 0.5. Hardness 100 returns 1 before
     * the division is reached.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float dist = length(u);
            if (dist >= 1.0) return vec4(0.0, 0.0, 0.0, 0.0);
            float x = 1.0-dist;
            float maxLen = u_Hardness*0.01;
            if (x>=1.0-maxLen) return vec4(0.0, 0.0, 0.0, 1.0);
            x = x/(1.0-maxLen);
            float ins;
            if (x<0.33333333) {
                ins = x*x*9.0*0.25;
            }
            else if (x<=0.666666667) {
                ins = (x*1.5)-0.25;
            }
            else {
                x = 1.0-x;
                x = x*x*9.0*0.25;
                ins = 1.0-x;
            }
            return vec4(0.0, 0.0, 0.0, ins);
            """
    }
}
