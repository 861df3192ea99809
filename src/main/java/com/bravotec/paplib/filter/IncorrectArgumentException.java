/*
 * Evaluation error naming the argument that got an unusable value, such as a missing or non-bitmap
 * source.
 */
package com.bravotec.paplib.filter;

public class IncorrectArgumentException extends EvalException {
    public String argName;
    public Value value;

    public IncorrectArgumentException(String argName, Value value) {
        this.argName = argName;
        this.value = value;
    }

    public String toString() {
        return "Incorrect Argument: " + argName + " received " + value;
    }

}
