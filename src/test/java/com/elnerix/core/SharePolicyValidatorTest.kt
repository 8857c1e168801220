package com.elnerix.core

import com.elnerix.core.sharing.PolicyResult
import com.elnerix.core.sharing.ShareCategory
import com.elnerix.core.sharing.SharePolicyValidator
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The signed policy is checked in order: signature, structure, scope, version, validity, client. */
class SharePolicyValidatorTest {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val now = 1_000_000L

    private fun payload(version: Long = 3, expiresAt: Long = now + 1, categories: String = "\"RECRUITMENT\"", min: Int = 1, max: Int = 2) =
        """{"policyVersion":$version,"issuedAt":${now - 1},"expiresAt":$expiresAt,"minClientVersion":$min,"maxClientVersion":$max,""" +
            """"categoriesEnabled":[$categories],"allowedSources":["com.tencent.mm"],"scheduleMode":"BATCH_NIGHT","nightWindowStart":"22:00","sharePaused":false,"maxBatchSize":20}"""

    private fun sign(text: String) = Base64.getEncoder().encodeToString(
        Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(text.toByteArray()) }.sign())

    private fun check(text: String, signature: String = sign(text), lastAccepted: Long = 0) =
        SharePolicyValidator.validate(text, signature, keys.public.encoded, now, clientVersion = 1, lastAcceptedVersion = lastAccepted)

    @Test
    fun acceptsASignedPolicyAndRejectsEachBrokenRule() {
        val valid = check(payload())
        assertTrue(valid is PolicyResult.Valid)
        val policy = (valid as PolicyResult.Valid).policy
        assertEquals(3L, policy.policyVersion)
        assertEquals(setOf(ShareCategory.RECRUITMENT), policy.categoriesEnabled)
        assertEquals("22:00", policy.nightWindowStart)
        assertEquals(null, policy.nightWindowEnd)
        assertEquals(20, policy.maxBatchSize)

        assertEquals(PolicyResult.Rejected("签名无效"), check(payload(), sign(payload(version = 4))))
        assertEquals(PolicyResult.Rejected("策略版本回退"), check(payload(), lastAccepted = 4))
        assertEquals(PolicyResult.Rejected("策略已过期"), check(payload(expiresAt = now)))
        assertEquals(PolicyResult.Rejected("含未知类别"), check(payload(categories = "\"RECRUITMENT\",\"LOTTERY\"")))
        assertEquals(PolicyResult.Rejected("客户端版本不兼容"), check(payload(min = 2, max = 3)))
        assertEquals(PolicyResult.Rejected("结构无效"), check("""{"policyVersion":1"""))
    }
}
