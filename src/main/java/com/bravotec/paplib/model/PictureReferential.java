/*
 * The constants carry no data of their own; the length each one gives is computed from it by
 * Model.getPictureScaling.
 */
package com.bravotec.paplib.model;

/**
 * The picture size that "pixel type" parameters are relative to (see Model.getPictureScaling):
 * the height, the width, half of either, the diagonal, or the larger or smaller side.
 */
public enum PictureReferential {
    HEIGHT,
    WIDTH,
    HEIGHT2,
    WIDTH2,
    DIAGONAL,
    MAX_WIDTH_HEIGHT,
    MIN_WIDTH_HEIGHT
}
