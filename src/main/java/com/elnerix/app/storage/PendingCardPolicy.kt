/*
 * Holds one shared limit, MAX_PENDING, fixed at 500.
 */
package com.elnerix.app.storage

object PendingCardPolicy {
    const val MAX_PENDING = 500
}
