/*
 * Keeps the active signed share policy in memory. refresh and refreshSuspend fetch an envelope
 * through the transport and hand it to applyEnvelope. That method parses the payload and
 * signature, validates them against the bundled key, the current time, the client version and the
 * last accepted version, and replaces the stored policy only on a Valid result. currentPolicy
 * drops the policy once it expires.
 */
package com.elnerix.app.sharing

import com.elnerix.core.sharing.PolicyResult
import com.elnerix.core.sharing.SharePolicy
import com.elnerix.core.sharing.SharePolicyValidator
import com.elnerix.core.sharing.SharePublicKey
import com.elnerix.core.time.Clock

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * 规则运行时：拉取签名策略信封 → SharePolicyValidator 校验 → 生效；
 * 拒绝则不更新，维持上一份合法策略。
 * 公钥 = SharePublicKey.DER。
 */
class SharePolicyManager(
    private val clock: Clock,
    private val clientVersion: Int,
    private val transport: ShareTransport,
) {
    /**
     * Volatile so a policy stored by one thread is visible to readers on other threads.
     */
    @Volatile private var current: SharePolicy? = null
    /**
     * Starts at 0 and changes only when a Valid result arrives. It survives expiry of current, so
     * validation keeps seeing the highest accepted version.
     */
    @Volatile private var lastAcceptedVersion: Long = 0

    /** 当前生效策略；已过期则清空并返回 null。 */
    fun currentPolicy(): SharePolicy? {
        val p = current ?: return null
        // The comparison is strict: with expiresAt=5000 and the clock at 5000, the policy counts
        // as expired and null is returned.
        return if (p.expiresAt > clock.millis()) {
            p
        } else {
            current = null
            null
        }
    }

    /**
     * runBlocking holds the calling thread until the fetch and validation finish.
     */
    @Throws(InterruptedException::class)
    fun refresh(): PolicyResult = runBlocking { refreshSuspend() }

    suspend fun refreshSuspend(): PolicyResult {
        val r = transport.fetchPolicy()
        // Any result other than Ok is rejected here, and stored state is left unchanged.
        val body = (r as? ShareTransport.Result.Ok)?.body
            ?: return PolicyResult.Rejected("拉取失败或未接通")
        return applyEnvelope(body)
    }

    /** 验签与版本校验：信封 = JSON `{"payload","signature"}`。 */
    fun applyEnvelope(envelopeJson: String): PolicyResult {
        // Malformed JSON or a missing key makes runCatching yield null, which leads to Rejected.
        val env = runCatching {
            val o = JSONObject(envelopeJson)
            o.getString("payload") to o.getString("signature")
        }.getOrNull() ?: return PolicyResult.Rejected("信封结构无效")
        val r = SharePolicyValidator.validate(
            env.first,
            env.second,
            SharePublicKey.DER,
            clock.millis(),
            clientVersion,
            lastAcceptedVersion,
        )
        when (r) {
            is PolicyResult.Valid -> {
                current = r.policy
                lastAcceptedVersion = r.policy.policyVersion
            }
            // Rejected：不更新，维持上一份合法策略。
            is PolicyResult.Rejected -> Unit
        }
        return r
    }
}
