/*
 * Used by GLUtilities to turn include arguments into shader snippet text.
 */
package com.bravotec.util;

/**
 * A function of one argument of type A returning a value of type R.
 */
public interface TypedFunction1<A, R> {
    R eval(A a);
}
