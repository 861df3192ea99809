/*
 * Supplies the shader snippet for a rectangular frame whose half-width is the aspect ratio of
 * texture 0 and whose half-height is 1.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Border : Mode() {

    override fun getName(): String {
        return Shapes.BORDER.toString()
    }

    /**
     * The drawn band runs from m1 to 2*m1 in from each edge, where m1 =
     * (aspect+1)*0.0025*u_Thickness. For a 16:9 texture and thickness 10, m1 ≈ 0.069 and m2 ≈
     * 0.139.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext): String {
        return """
            float maxX = u_Tex0Dim.x / u_Tex0Dim.y;
            float unit = (maxX + 1.0)*0.0025;
            float m1 = unit * u_Thickness;
            float m2 = m1 + unit * u_Thickness;
            bool inside = (u.x>-maxX+m1 && u.x<maxX-m1 && u.y>-1.0+m1 && u.y<1.0-m1)
                && !(u.x>-maxX+m2 && u.x<maxX-m2 && u.y>-1.0+m2 && u.y<1.0-m2);
            return vec4(0.0, 0.0, 0.0, inside ? 1.0 : 0.0);
            """
    }
}
