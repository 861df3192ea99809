/*
 * Like TypedFunction1 without a result; the call is made for its effect.
 */
package com.bravotec.util;

/**
 * An action taking one argument of type A and returning nothing.
 */
public interface TypedThunk1<A> {
    void eval(A a);
}
