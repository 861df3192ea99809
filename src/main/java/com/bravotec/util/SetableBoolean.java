/*
 * Reads and writes are each atomic, but a read followed by a write is not.
 */
package com.bravotec.util;

/**
 * A mutable boolean that can be shared with another thread; the field is volatile so a change
 * made on one thread is seen by a loop polling it on another.
 */
public class SetableBoolean {
    public volatile boolean value;

    public SetableBoolean(boolean value) {
        this.value = value;
    }
}
