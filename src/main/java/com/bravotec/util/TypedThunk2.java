/*
 * Like TypedFunction2 without a result; the call is made for its effect.
 */
package com.bravotec.util;

/**
 * An action taking two arguments of types A and B and returning nothing.
 */
public interface TypedThunk2<A, B> {
    void eval(A a, B b);
}
