/*
 * Wraps an AlertCoordinator as a plain two-argument function, so its alert call can be passed
 * around as a value that returns the coordinator's Boolean result.
 */
package com.elnerix.app.pipeline

import com.elnerix.app.alerts.AlertCoordinator
import com.elnerix.core.model.AlertDecision
import com.elnerix.core.model.CapturedMessage

internal class AlertReference(private val receiver: AlertCoordinator) :
    (CapturedMessage, AlertDecision) -> Boolean {
    override fun invoke(message: CapturedMessage, decision: AlertDecision): Boolean =
        receiver.alert(message, decision)
}
