/*
 * A parameterless type that getType gives to Integer values, but not to Long values.
 */
package com.bravotec.paplib.filter.type;

public class Integer extends Type {
    public static final java.lang.String NAME = "integer";
    public static final Integer INSTANCE = new Integer();

    @Override
    public java.lang.String getName() {
        return NAME;
    }
}
