/*
 * Three-argument counterpart of TypedFunction1; implementations supply eval, the only method.
 */
package com.bravotec.util;

/**
 * A function of three arguments of types A, B and C returning a value of type R.
 */
public interface TypedFunction3<A, B, C, R> {
    R eval(A a, B b, C c);
}
