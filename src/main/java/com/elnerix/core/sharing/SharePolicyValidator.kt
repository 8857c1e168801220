/*
 * Validates a server-signed sharing policy: validate checks signature, size, JSON structure,
 * required fields, local source and category whitelists, version, validity window and client range
 * in that order. It returns Rejected with a reason at the first failed check, and Valid with the
 * converted policy only when every check passes. A policy version equal to lastAcceptedVersion is
 * accepted, while a lower one is rejected.
 */
package com.elnerix.core.sharing

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** 策略版本退回、签名无效或客户端不兼容都必须拒绝。 */
object SharePolicyValidator {

    /** 策略载荷的大小上限 */
    const val MAX_POLICY_BYTES = 64 * 1024

    /** 本应用声明的来源白名单（目前只有微信）。 */
    val DECLARED_SOURCES: Set<String> = setOf("com.tencent.mm")

    private val VALID_SCHEDULE_MODES: Set<String> = setOf("TIME_SENSITIVE", "BATCH_NIGHT")

    /**
     * Any exception from key parsing, Base64 decoding or verification becomes false, so a
     * malformed key or signature reads as an invalid signature instead of throwing.
     */
    fun verifySignature(payload: String, signatureB64: String, publicKeyDer: ByteArray): Boolean = runCatching {
        val sig = Signature.getInstance("SHA256withRSA")
        val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer))
        sig.initVerify(pub)
        sig.update(payload.toByteArray(Charsets.UTF_8))
        sig.verify(Base64.getDecoder().decode(signatureB64))
    }.getOrDefault(false)

    fun validate(
        payload: String,
        signatureB64: String,
        publicKeyDer: ByteArray,
        now: Long,
        clientVersion: Int,
        lastAcceptedVersion: Long
    ): PolicyResult {
        // 1. 签名（最先拒绝未签名内容）
        if (!verifySignature(payload, signatureB64, publicKeyDer)) {
            return PolicyResult.Rejected("签名无效")
        }

        // 2. 大小上限（签名验证之后，防止大载荷影响）
        if (payload.length > MAX_POLICY_BYTES) {
            return PolicyResult.Rejected("策略超出大小限制")
        }

        // 3. 解析 JSON（抛出则为结构无效）
        val map = runCatching { PolicyJson.parse(payload) }.getOrNull()
            ?: return PolicyResult.Rejected("结构无效")

        // 4. 必填字段存在性
        val rawCats = map["categoriesEnabled"] as? List<*> ?: return PolicyResult.Rejected("缺少 categoriesEnabled")
        // 未知类别规则：任一元素不是已知 ShareCategory → 整批拒绝
        val cats = rawCats.mapNotNull { (it as? String)?.let { name -> ShareCategory.fromName(name) } }
        // mapNotNull drops non-strings and names fromName does not recognise, so a size mismatch
        // means at least one bad entry, e.g. 3 raw items yielding 2 categories.
        if (cats.size != rawCats.size) return PolicyResult.Rejected("含未知类别")
        val rawSrcs = map["allowedSources"] as? List<*> ?: return PolicyResult.Rejected("缺少 allowedSources")
        val srcs = rawSrcs.filterIsInstance<String>().toSet()
        if (srcs.size != rawSrcs.size) return PolicyResult.Rejected("含未知来源")
        // A missing scheduleMode defaults to TIME_SENSITIVE, and so does a present value that is
        // not a string.
        val mode = map["scheduleMode"] as? String ?: "TIME_SENSITIVE"
        if (mode !in VALID_SCHEDULE_MODES) return PolicyResult.Rejected("未知调度模式")

        // 5. 转换为策略对象
        val policy = PolicyJson.jsonToPolicy(map)

        // 6. 来源白名单
        if (!policy.allowedSources.all { it in DECLARED_SOURCES }) return PolicyResult.Rejected("来源范围超出本地声明边界")

        // 7. 类别白名单
        if (!policy.categoriesEnabled.all { it in ShareCategory.DECLARED }) return PolicyResult.Rejected("类别范围超出本地声明边界")

        // 8. 版本单调
        if (policy.policyVersion < lastAcceptedVersion) return PolicyResult.Rejected("策略版本回退")

        // 9. 有效期
        if (policy.expiresAt <= now) return PolicyResult.Rejected("策略已过期")
        // The accepted window is issuedAt <= now < expiresAt: with issuedAt 100 and expiresAt 200,
        // now 100 passes and now 200 is expired.
        if (policy.issuedAt > now) return PolicyResult.Rejected("策略未生效")

        // 10. 客户端兼容
        if (clientVersion !in policy.minClientVersion..policy.maxClientVersion) {
            // Both bounds are inclusive: with min 5 and max 7, client 7 passes and client 8
            // reaches here.
            return PolicyResult.Rejected("客户端版本不兼容")
        }

        return PolicyResult.Valid(policy)
    }
}
