/*
 * Two-argument counterpart of TypedFunction1; eval takes arguments in declared order.
 */
package com.bravotec.util;

/**
 * A function of two arguments of types A and B returning a value of type R.
 */
public interface TypedFunction2<A, B, R> {
    R eval(A a, B b);
}
