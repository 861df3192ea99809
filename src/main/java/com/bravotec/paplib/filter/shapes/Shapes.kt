/*
 * Each Mode subclass reports one of these constants' toString as its getName, as Flower does with
 * FLOWER and Split with SPLIT1, so renaming a constant renames that mode.
 */
package com.bravotec.paplib.filter.shapes

/**
 * The shape modes of ShapesGL. A mode is passed to the filter by its name (toString), which is the
 * key of ShapesGL.modes.
 */
enum class Shapes {
    STRIPES1,
    CONCENTRIC_CIRCLES,
    CONCENTRIC_SQUARES,
    POLYGON,
    POLYGON_BORDER,
    STAR,
    SMOOTH_STAR,
    FLOWER,
    LOTUS,
    GEAR,
    EQ_TRIANGLE,
    EQ_TRIANGLE_BORDER,
    EQ_TRIANGLE_INSIDE_BORDER,
    EQ_TRIANGLE_SUBDIVIDED,
    CIRCLE,
    CIRCLE_BORDER,
    CIRCLE_INSIDE_BORDER,
    TRI_CIRCLE,
    SIERPINSKI,
    FALLOFF_CIRCLE,
    SPLIT1,
    SPLIT2,
    SPLIT3,
    SPLIT4,
    BORDER,
    SQUARE_GRID
}
