/*
 * Immutable shared item with its category, optional details, receive and expiry times, and policy
 * version.
 */
package com.elnerix.core.sharing

data class ShareRecord(
    val recordId: String,
    val category: ShareCategory,
    val title: String,
    val region: String?,
    val price: String?,
    val description: String,
    val contact: String?,
    val sourceTime: Long?,
    val receivedAt: Long,
    val expiresAt: Long,
    val policyVersion: Int
)
