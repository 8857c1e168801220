package com.elnerix.core.sharing

/**
 * 签名的分享策略载荷。signature 只作用于 [payload] 的原始 JSON 字节，之后才能解析。
 */
data class SignedPolicy(val payload: String, val signature: String)
