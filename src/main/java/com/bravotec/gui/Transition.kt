/*
 * Holds one interpolation window: its start and end in milliseconds, and its target.
 */
package com.bravotec.gui

data class Transition(val startTime: Long, val endTime: Long, val targetValue: Float)
