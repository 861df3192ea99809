/*
 * Even circles start half a step late, and odd circles keep Circle's zero start.
 */
package com.bravotec.paplib.filter.distort

/**
 * The circles of Circle, every other one turned by half a step, so the cells of one circle sit
 * across the joints of the next like bricks.
 */
class Circle2 : Circle() {
    override fun getStartStep(circle: Int): Double {
        return if (circle % 2 == 0) 0.5 else 0.0
    }
}
