/*
 * Gives the SPLIT1 shape mode its GLSL, with no header code. A point counts as inside only where
 * u.y is above zero, so points exactly on the axis come out with alpha 0.
 */
package com.bravotec.paplib.filter.shapes.modes

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.shapes.Mode
import com.bravotec.paplib.filter.shapes.Shapes

import java.util.HashMap

class Split : Mode() {
    override fun getName() = Shapes.SPLIT1.toString()

    /**
     * The plane split in two along the x axis: the upper half is inside.
     */
    override fun getInsideCode(args: HashMap<String, Value>, evalContext: EvalContext) = """
            return vec4(0.0, 0.0, 0.0, u.y>0.0 ? 1.0 : 0.0);
            """
}
