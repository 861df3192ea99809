/*
 * Builds a second shapes group with the same resource-based name, icon and tip as ShapesGroup, but
 * from twenty ColorShapeGL instances. Every instance shares one Model and fragment and is created
 * eagerly when the group is constructed.
 */
package com.bravotec.paplib.effect.groups

import com.bravotec.paplib.R
import com.bravotec.paplib.effect.EffectGroup
import com.bravotec.paplib.effect.color.ColorShapeGL
import com.bravotec.paplib.filter.shapes.Shapes
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain

/**
 * Compared with ShapesGroup, this list puts Concentric circles first with a float of 0.0 instead
 * of 0.1. It has no Square Grid or Polygon 2, and it labels the single polygon "Polygon". The
 * final boolean is false in every entry here, whereas ShapesGroup sets it true for many shapes.
 * Circle 4 has its third flag true and its fourth false, the reverse of ShapesGroup. The remaining
 * flags and floats match entry for entry.
 */
class ShapesGroupDEV(model: Model, fragment: FragmentMain) : EffectGroup(
    fragment.getString(R.string.group_shapes),
    R.drawable.ic_triangle,
    fragment.resources.getString(R.string.tip_shapes_group),
    *arrayOf(
        ColorShapeGL(model, fragment, "Concentric circles", Shapes.CONCENTRIC_CIRCLES, false, true, false, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Triangle 1", Shapes.EQ_TRIANGLE, false, false, false, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Triangle 2", Shapes.EQ_TRIANGLE_BORDER, false, false, true, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Triangle 3", Shapes.EQ_TRIANGLE_INSIDE_BORDER, false, false, true, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Triangle 4", Shapes.EQ_TRIANGLE_SUBDIVIDED, false, false, true, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Circle 1", Shapes.CIRCLE, false, false, false, false, false, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Circle 2", Shapes.CIRCLE_BORDER, false, false, true, false, false, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Circle 3", Shapes.CIRCLE_INSIDE_BORDER, false, false, true, false, false, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Circle 4", Shapes.TRI_CIRCLE, false, false, true, false, false, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Star", Shapes.STAR, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Polygon", Shapes.POLYGON, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Lotus", Shapes.LOTUS, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Flower", Shapes.FLOWER, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Gear", Shapes.GEAR, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Smooth Star", Shapes.SMOOTH_STAR, false, true, false, false, true, false, false, 0.5f, false),
        ColorShapeGL(model, fragment, "Border", Shapes.BORDER, false, false, true, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Split 1", Shapes.SPLIT1, false, false, false, false, false, false, false, 0.0f, false),
        ColorShapeGL(model, fragment, "Split 2", Shapes.SPLIT2, false, false, true, false, false, false, false, 0.025f, false),
        ColorShapeGL(model, fragment, "Split 3", Shapes.SPLIT3, false, false, true, false, false, false, false, 0.2f, false),
        ColorShapeGL(model, fragment, "Split 4", Shapes.SPLIT4, false, false, true, false, false, false, false, 0.05f, false),
)
) {
}
