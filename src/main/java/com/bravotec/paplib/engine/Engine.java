package com.bravotec.paplib.engine;

/**
 * The computing engine of an app, made by App.newEngine.
 */
public abstract class Engine {
}
