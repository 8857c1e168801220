/*
 * Pairs the alert decision with the updated state the caller should keep.
 */
package com.elnerix.core.dedup

data class ContentDedupOutcome(
    val shouldAlert: Boolean,
    val newState: ContentDedupState,
)
