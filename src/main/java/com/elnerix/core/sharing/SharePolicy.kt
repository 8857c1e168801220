/*
 * Holds a share policy as an immutable value, plus a sealed result that carries either a valid
 * policy or a reason for rejecting it.
 */
package com.elnerix.core.sharing

/** 服务器签发、经 [SharePolicyValidator] 校验后的分享策略。 */
data class SharePolicy(
    val policyVersion: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val minClientVersion: Int,
    val maxClientVersion: Int,
    val categoriesEnabled: Set<ShareCategory>,
    val allowedSources: Set<String>,
    val scheduleMode: String,
    val nightWindowStart: String?,
    val nightWindowEnd: String?,
    val sharePaused: Boolean,
    val maxBatchSize: Int,
) {
    /**
     * A category is allowed only if it is listed, so an empty set allows none.
     */
    fun categoryAllowed(category: ShareCategory): Boolean = category in categoriesEnabled
}

sealed class PolicyResult {
    data class Valid(val policy: SharePolicy) : PolicyResult()
    data class Rejected(val reason: String) : PolicyResult()
}
