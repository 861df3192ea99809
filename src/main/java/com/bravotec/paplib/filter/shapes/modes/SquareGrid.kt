/*
 * Emits GLSL that splits the square -1..1 into u_Count by u_Count cells and fills each cell,
 * leaving a gap whose width is set by u_Thickness.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class SquareGrid : Mode() {
    override fun getName() = Shapes.SQUARE_GRID.toString()
    /**
     * With u_Count 4 and u_Thickness 20, t is 0.8. u.x 0 falls on a cell edge (v is -1, outside),
     * while 0.25 falls mid-cell (v is 0, inside).
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
            float N = u_Count;
            float inside = 0.0;
            if (abs(u.x)<=1.0 && abs(u.y)<=1.0) {
                vec2 v = fract((u+1.0)*N/2.0)*2.0-1.0;
                float t = 1.0-u_Thickness*0.01;
                inside = abs(v.x)>t || abs(v.y)>t ? 0.0 : 1.0;
            }
            return vec4(0.0, 0.0, 0.0, inside);
            """
}
