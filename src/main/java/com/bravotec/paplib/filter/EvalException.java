package com.bravotec.paplib.filter;

/**
 * A filter could not compute its value.
 */
public class EvalException extends Exception {
}
