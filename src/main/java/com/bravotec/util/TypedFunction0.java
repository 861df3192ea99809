/*
 * Same shape as Generator, but a distinct type, so instances aren't interchangeable.
 */
package com.bravotec.util;

/**
 * A function of no argument returning a value of type R.
 */
public interface TypedFunction0<R> {
    R eval();
}
