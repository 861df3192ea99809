/*
 * The picture type with an optional size; the no-arg form and INSTANCE leave width and height
 * null. outJSON writes ["bitmap", w, h] only when both are set and otherwise falls back to the
 * plain quoted name. Type.inJSON reads both forms back.
 */
package com.bravotec.paplib.filter.type;

/**
 * A picture, with its size when it is known before computing it (null otherwise).
 */
public class Bitmap extends Type {
    public static final java.lang.String NAME = "bitmap";
    public static final Bitmap INSTANCE = new Bitmap();

    protected java.lang.Integer width;
    protected java.lang.Integer height;

    public Bitmap() {
    }

    public Bitmap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public java.lang.Integer getWidth() {
        return width;
    }

    public java.lang.Integer getHeight() {
        return height;
    }

    @Override
    public java.lang.String getName() {
        return NAME;
    }

    @Override
    public java.lang.String outJSON() {
        if (width == null || height == null) {
            return super.outJSON();
        }
        return "[\"" + NAME + "\", " + width + ", " + height + "]";
    }

    @Override
    public java.lang.String toString() {
        // A type with no size prints as bitmap(nullxnull).
        return NAME + "(" + width + "x" + height + ")";
    }

    @Override
    public boolean equals(java.lang.Object o) {
        if (!(o instanceof Bitmap)) return false;
        Bitmap b = (Bitmap) o;
        // Objects.equals treats two null sizes as equal. An unsized bitmap type therefore equals
        // INSTANCE, but never a sized one.
        return java.util.Objects.equals(width, b.width) && java.util.Objects.equals(height, b.height);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(NAME, width, height);
    }
}
