/*
 * Builds the shapes group from twenty-two ColorShapeGL instances, each differing only in its
 * positional arguments and all sharing one Model and fragment. Unlike the color, glitch and
 * vignette groups, both the group name and the tip are resolved from string resources through the
 * fragment. Each entry therefore performs no work of its own here beyond constructing the effect
 * eagerly.
 */
package com.bravotec.paplib.effect.groups

import com.bravotec.paplib.R
import com.bravotec.paplib.effect.EffectGroup
import com.bravotec.paplib.effect.color.ColorShapeGL
import com.bravotec.paplib.filter.shapes.Shapes
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain

/**
 * Each ColorShapeGL call takes a label, a Shapes constant, seven booleans, a float, and a final
 * boolean, all by position, so a swapped flag silently changes an effect. In this list the first
 * and seventh flags are false everywhere. The fourth is true only for Circle 4, and the sixth only
 * for Square Grid. The second is true for Concentric circles and the polygon-like shapes from
 * Polygon 1 through Smooth Star. The float is 0.5 for most, 0.0 for the triangles, Border and
 * Split 1, 0.1 for Concentric circles, and 0.025, 0.2 and 0.05 for Split 2 to 4.
 */
class ShapesGroup(model: Model, fragment: FragmentMain) :
    EffectGroup(
    fragment.getString(R.string.group_shapes),
    R.drawable.ic_triangle,
    fragment.resources.getString(R.string.tip_shapes_group),
    *arrayOf(
        ColorShapeGL(model, fragment, "Triangle 1", Shapes.EQ_TRIANGLE, false, false, false, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Triangle 2", Shapes.EQ_TRIANGLE_BORDER, false, false, true, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Triangle 3", Shapes.EQ_TRIANGLE_INSIDE_BORDER, false, false, true, false, false, false, false, 0.0f, true),
        ColorShapeGL(model, fragment, "Triangle 4", Shapes.EQ_TRIANGLE_SUBDIVIDED, false, false, true, false, false, false, false, 0.0f, true),
        ColorShapeGL(model, fragment, "Circle 1", Shapes.CIRCLE, false, false, false, false, false, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Circle 2", Shapes.CIRCLE_BORDER, false, false, true, false, false, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Circle 3", Shapes.CIRCLE_INSIDE_BORDER, false, false, true, false, false, false, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Circle 4", Shapes.TRI_CIRCLE, false, false, false, true, false, false, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Square Grid", Shapes.SQUARE_GRID, false, false, true, false, false, true, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Concentric circles", Shapes.CONCENTRIC_CIRCLES, false, true, false, false, false, false, false, 0.1f, false),
        ColorShapeGL(model, fragment, "Polygon 1", Shapes.POLYGON, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Polygon 2", Shapes.POLYGON_BORDER, false, true, true, false, true, false, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Star", Shapes.STAR, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Lotus", Shapes.LOTUS, false, true, false, false, true, false, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Flower", Shapes.FLOWER, false, true, false, false, true, false, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Gear", Shapes.GEAR, false, true, false, false, true, false, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Smooth Star", Shapes.SMOOTH_STAR, false, true, false, false, true, false, false, 0.5f, true),
        ColorShapeGL(model, fragment, "Border", Shapes.BORDER, false, false, true, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Split 1", Shapes.SPLIT1, false, false, false, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Split 2", Shapes.SPLIT2, false, false, true, false, false, false, false, 0.025f, false),
        ColorShapeGL(model, fragment, "Split 3", Shapes.SPLIT3, false, false, true, false, false, false, false, 0.2f, true),
        ColorShapeGL(model, fragment, "Split 4", Shapes.SPLIT4, false, false, true, false, false, false, false, 0.05f, true),
        )
) {
}
