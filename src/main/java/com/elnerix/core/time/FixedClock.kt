/*
 * Reports whatever millisecond value callers last assigned to now, which starts at zero unless
 * given.
 */
package com.elnerix.core.time

class FixedClock(var now: Long = 0) : Clock {
    override fun millis(): Long = now
}
