/*
 * A parameterless type that getType gives to both float and double values.
 */
package com.bravotec.paplib.filter.type;

public class Float extends Type {
    public static final java.lang.String NAME = "float";
    public static final Float INSTANCE = new Float();

    @Override
    public java.lang.String getName() {
        return NAME;
    }
}
