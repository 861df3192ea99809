/*
 * A parameterless boolean type; any two instances are equal, and its JSON form is just the quoted
 * name.
 */
package com.bravotec.paplib.filter.type;

public class Boolean extends Type {
    public static final java.lang.String NAME = "boolean";
    public static final Boolean INSTANCE = new Boolean();

    @Override
    public java.lang.String getName() {
        return NAME;
    }
}
