/*
 * A fixed pair of a type string and its arguments, passed to observers; FragmentMain acts only on
 * RESULT and SOURCE. When no arguments are given, args is an empty array and toString reports 0
 * args.
 */
package com.bravotec.paplib.model;

/**
 * What the model tells its observers: a type ("SOURCE", "RESULT", "SAVE_SUCCESS"...) and the
 * arguments that go with it (the saved file, the changed bookmark...).
 */
public class Message {
    public final String type;
    public final Object[] args;

    public Message(String type, Object... args) {
        this.type = type;
        this.args = args;
    }

    @Override
    public String toString() {
        return "Message{" + type + ", " + args.length + " args}";
    }
}
