/*
 * Single-method interface, so an anonymous class can supply the value.
 */
package com.bravotec.util;

/**
 * Produces a value of type T on each call, so the work is done only when the value is needed.
 */
public interface Generator<T> {
    T eval();
}
