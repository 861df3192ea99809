/*
 * Animates a float toward target values on a background thread and reports each change through
 * onValueChange. setValueTransition turns a delay and a duration into a time window and queues it,
 * and a single InterpolationThread advances the value every 15 ms until the queue is empty. The
 * object's monitor guards the queue and the thread field, so a new thread starts only after the
 * previous one has cleared the field.
 */
package com.bravotec.gui

abstract class TimeInterpolatedVariable {

    companion object {
        val TAG = TimeInterpolatedVariable::class.java.toString()
    }

    private var value = 0f

    private val transitions = ArrayList<Transition>()

    private var thread: Thread? = null

    inner class InterpolationThread : Thread() {
        private var lastTickInMs = System.currentTimeMillis()

        override fun run() {
            while (thread != null) {
                synchronized(this@TimeInterpolatedVariable)
                {
                    val nowInMs = System.currentTimeMillis()
                    var newValue = value
                    val iter = transitions.listIterator()
                    while (iter.hasNext()) {
                        val transition = iter.next()
                        if (nowInMs >= transition.endTime) {
                            newValue = transition.targetValue
                            iter.remove()
                        } else {
                            if (nowInMs >= transition.startTime) {
                                // This moves the value by the share of the remaining distance that
                                // the elapsed time is of the remaining time, which traces a
                                // straight line. For example, with a window going to 10 over 0–100
                                // ms, a value of 4 at tick 40 and now at 55, the result is 4 + 6 ×
                                // 15/60 = 5.5.
                                val fromInMs = maxOf(lastTickInMs, transition.startTime)
                                newValue += (transition.targetValue - newValue) * ((nowInMs - fromInMs).toFloat() / (transition.endTime - fromInMs))
                            }
                            break
                        }
                    }
                    setValue(newValue)
                    lastTickInMs = nowInMs
                    if (transitions.isEmpty())
                        // Clearing the field under the lock ends this loop and lets the next
                        // setValueTransition start a fresh thread.
                        thread = null
                }
                Thread.sleep(15L)
            }
        }
    }

    fun setValue(value: Float) {
        // An equal value fires no callback.
        if (this.value == value) return
        this.value = value
        onValueChange(value)
    }

    fun setValueTransition(targetValue: Float, targetDelayInMs: Long, transitionTimeInMs: Long) {
        // A duration longer than the delay puts the start in the past, so interpolation begins
        // from the current tick.
        val endTime = System.currentTimeMillis() + targetDelayInMs
        val transition = Transition(
            endTime - transitionTimeInMs,
            endTime, targetValue
        )
        synchronized(this) {
            insertTransition(transition)
            if (thread == null)
                startNewThread()
        }
    }

    private fun insertTransition(transition: Transition) {
        val copyList = ArrayList<Transition>()
        for (existing in transitions) {
            // Existing windows that end before the new one starts are kept, and everything from
            // the first overlap on is discarded, so a newer request replaces later plans.
            if (transition.startTime > existing.endTime) {
                copyList.add(existing)
            } else {
                break
            }
        }
        copyList.add(transition)
        transitions.clear()
        transitions.addAll(copyList)
    }

    private fun startNewThread() {
        thread = InterpolationThread()
        thread!!.start()
    }

    abstract fun onValueChange(value: Float)


}
