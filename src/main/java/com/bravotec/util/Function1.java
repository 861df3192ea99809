package com.bravotec.util;

/**
 * An untyped function of one argument; callers check and cast the argument themselves.
 */
public interface Function1 {
    Object eval(Object input);
}
