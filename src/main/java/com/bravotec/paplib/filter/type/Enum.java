/*
 * A parameterless type that getType gives to any Java enum constant, whatever its enum class.
 */
package com.bravotec.paplib.filter.type;

public class Enum extends Type {
    public static final java.lang.String NAME = "enum";
    public static final Enum INSTANCE = new Enum();

    @Override
    public java.lang.String getName() {
        return NAME;
    }
}
