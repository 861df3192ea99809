/*
 * The catch-all type: getType falls back to it for any value of no listed kind.
 */
package com.bravotec.paplib.filter.type;

public class Object extends Type {
    public static final java.lang.String NAME = "object";
    public static final Object INSTANCE = new Object();

    @Override
    public java.lang.String getName() {
        return NAME;
    }
}
