/*
 * eval returns a primitive boolean, so a result can never be null.
 */
package com.bravotec.util;

/**
 * A test on a value of type A.
 */
public interface TypedPredicate<A> {
    boolean eval(A a);
}
