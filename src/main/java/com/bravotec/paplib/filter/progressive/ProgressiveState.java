/*
 * A mutable holder with public fields, handed between a progressive filter's start and
 * applyProgress. result starts null and both maps start empty.
 */
package com.bravotec.paplib.filter.progressive;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Working state of a progressive filter between two interactions: its current result, the
 * buffers it keeps by name, and the args changed by the interaction so far.
 */
public class ProgressiveState {
    public Bitmap result;
    public HashMap<String, Object> values = new HashMap<>();
    public HashMap<String, Object> changedArgs = new HashMap<>();
}
