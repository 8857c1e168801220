/*
 * A suspending function over a Long id that does nothing.
 */
package com.elnerix.app.pipeline

internal class LongNoOp : suspend (Long) -> Unit {
    override suspend fun invoke(id: Long) {
    }
}
