package com.elnerix.core.time

/** Time source abstraction. */
fun interface Clock {
    /**
     * Milliseconds; as a fun interface, a lambda can implement it.
     */
    fun millis(): Long
}
