/*
 * Reports the current wall-clock time as milliseconds since the Unix epoch.
 */
package com.elnerix.core.time

class SystemClock : Clock {
    override fun millis(): Long = System.currentTimeMillis()
}
