/*
 * Small helpers: a digit conversion, a max search that also returns the winning key, wrappers that
 * time a block with System.nanoTime, and a nested-loop benchmark that logs its sum and duration.
 */
package com.bravotec.util

fun Char.getNumericValue() : Int {
    // Only ASCII '0' to '9' pass, so '7' - '0' gives 7.
    if (this < '0' || this > '9') throw NumberFormatException()
    return this - '0';
}

fun <T, R : Comparable<R>> Iterable<T>.maxByWithValue(selector: (T) -> R): Pair<T, R>? {
    val iterator = iterator()
    if (!iterator.hasNext()) return null
    var maxElem = iterator.next()
    var maxValue = selector(maxElem)
    if (!iterator.hasNext()) return Pair(maxElem, maxValue)
    do {
        val e = iterator.next()
        val v = selector(e)
        // Strict comparison keeps the first element on ties, and the selector runs once per
        // element.
        if (maxValue < v) {
            maxElem = e
            maxValue = v
        }
    } while (iterator.hasNext())
    return Pair(maxElem, maxValue)
}

fun <T> withTimeInNs(blockToTime: () -> T, withTime: (Long) -> Unit): T {
    val started = System.nanoTime()
    val result = blockToTime()
    // If the block throws, the callback is skipped.
    withTime(System.nanoTime() - started)
    return result
}

fun <T> withTimeInMs(blockToTime: () -> T, withTime: (Double) -> Unit): T {
    val started = System.nanoTime()
    val result = blockToTime()
    // Nanoseconds are multiplied by 1e-6, so 2,500,000 ns reports 2.5 ms.
    withTime((System.nanoTime() - started) * 1e-6)
    return result
}

fun runTimingTest() {
    val started = System.nanoTime()
    var size = 1700
    var x = 0.0
    // Both ranges are inclusive, giving 1701 x 1701 iterations. Mapping and unmapping returns i,
    // and clamping turns 1700 into 1699.
    for (i in 0 .. size) {
        for (j in 0 .. size) {
            val m1 = (i.toDouble() - (size.toDouble() / 2.0)) / (size.toDouble() / 2.0)
            val m = m1 * (size.toDouble() / 2.0) + (size.toDouble() / 2.0)
            val ui1 = (j.toDouble() - (size.toDouble() / 2.0)) / (size.toDouble() / 2.0)
            val ui = ui1 * (size.toDouble() / 2.0) + (size.toDouble() / 2.0)
            x += MathUtils.clamp(ui, 0.0, (size-1).toDouble()) + MathUtils.clamp(m, 0.0, (size-1).toDouble())
        }
    }
    Log.d("TEST", "sum=" + x)
    val stopped = System.nanoTime()
    Log.d("TEST", "Loop in " + (stopped - started) * 1e-6 + " ms")
}
