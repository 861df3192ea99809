/*
 * A parameterised type for lists that carries its element type, so array<float> and array<integer>
 * are different types. Its JSON form is ["array", element], and toString gives array<element>, for
 * example array<float>.
 */
package com.bravotec.paplib.filter.type;

/**
 * A list of values all of one element type.
 */
public class Array extends Type {
    public static final java.lang.String NAME = "array";

    protected Type elementType;

    public Array(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }

    @Override
    public java.lang.String getName() {
        return NAME;
    }

    @Override
    public java.lang.String outJSON() {
        return "[\"" + NAME + "\", " + elementType.outJSON() + "]";
    }

    @Override
    public java.lang.String toString() {
        return NAME + "<" + elementType + ">";
    }

    @Override
    public boolean equals(java.lang.Object o) {
        // Equal only when the element types are equal. For nested arrays this equals recurses into
        // the inner Array.
        return o instanceof Array && elementType.equals(((Array) o).elementType);
    }

    @Override
    public int hashCode() {
        return 31 * NAME.hashCode() + elementType.hashCode();
    }
}
