/*
 * Names the states a share send can take.
 */
package com.elnerix.core.sharing

enum class ShareSendState {
    PENDING,
    SENDING,
    CONFIRMED,
    RETRYABLE,
    REJECTED,
    EXPIRED,
    CANCELLED
}
