/*
 * Carries an upstream error value through evaluation so dependent filters fail with that same
 * error.
 */
package com.bravotec.paplib.filter;

public class PropagateException extends EvalException {
    public Value errorValue;

    public PropagateException(Value errorValue) {
        this.errorValue = errorValue;
    }

    public String toString() {
        return "Propagate Exception: " + errorValue;
    }
}
