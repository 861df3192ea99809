package com.bravotec.paplib.image.tsp;

/**
 * What a Segment's op holds: the operation on that segment. Nothing else in the code names one yet.
 */
public interface SegmentOp {
}
