package com.bravotec.paplib.image.tsp;

import android.graphics.PointF;

public class Segment {

    public int index;
    public SegmentOp op;
    public PointF p, q;
    // Coefficients of the line a * x + b * y + c = 0
    public float a, b, c;
    public float dx, dy;
    public float len;


    public Segment(int index, PointF p, PointF q) {
        super();
        this.p = p;
        this.q = q;
        this.index = index;
        dx = q.x - p.x;
        dy = q.y - p.y;
        // With a = dy, b = -dx, the line through p and q gives 0 at both points; e.g. p (0,0), q
        // (2,0) gives a 0, b -2, c 0.
        a = dy;
        b = -dx;
        c = -p.x * dy + p.y * dx;
        len = (float) Math.sqrt(dx * dx + dy * dy);
    }

    public void invert() {
        PointF tmp = p;
        p = q;
        // Only endpoints and direction are flipped; a, b, c stay as computed, so differentSides
        // keeps giving the same answer, while len is unchanged.
        q = tmp;
        dx = -dx;
        dy = -dy;
    }


    // Return true if the two points are strictly on opposite sides of this segment's line
    public final boolean differentSides(PointF p, PointF q) {
        float pm = this.a * p.x + this.b * p.y + this.c;
        float qm = this.a * q.x + this.b * q.y + this.c;
        // A point exactly on the line gives 0, so it never counts as being on a different side.
        return pm * qm < 0;
    }


    public final float getLength() {
        return len;
    }
}
