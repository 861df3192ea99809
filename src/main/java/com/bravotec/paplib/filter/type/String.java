/*
 * A parameterless string type; inside this package it shadows java.lang.String.
 */
package com.bravotec.paplib.filter.type;

public class String extends Type {
    public static final java.lang.String NAME = "string";
    public static final String INSTANCE = new String();

    @Override
    public java.lang.String getName() {
        return NAME;
    }
}
