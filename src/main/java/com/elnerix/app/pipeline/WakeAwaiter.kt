/*
 * Suspends the caller until something can be received from the processor's wake channel.
 */
package com.elnerix.app.pipeline

internal class WakeAwaiter(private val processor: NotificationProcessor) {
    suspend operator fun invoke() {
        processor.wake.receive()
    }
}
