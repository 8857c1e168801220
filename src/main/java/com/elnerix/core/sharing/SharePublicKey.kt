/*
 * Holds the RSA public key that policy signatures are verified against, kept as Base64 text and
 * lazily decoded to DER bytes.
 */
package com.elnerix.core.sharing

import java.util.Base64

// RSA 公钥（X.509 SubjectPublicKeyInfo DER，Base64 编码）
// 用于 SharePolicyValidator.verifySignature 验证服务器签名的分享策略
object SharePublicKey {
    /**
     * Must stay a Base64 X.509 DER RSA key, or every signature check returns false.
     */
    const val BASE64_DER = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmOEYxZLILqSB9u/z1UGvkbDIm41FE8vgMOA2CwYKo0Tb/QEnEOFtjc2Bk4dXW2JhWvrTjknMAWgTANiaEzUwY1KXPYR/VT1pwS0ZWhTXIsqa54i43D7QIcfrKMo+8/s/oDUH+gZUHAzVSgu07Il8Twnp7uVXkbALYQ7GzImbY/dP6XqLCgEf5fjklpHVuZAnYdFXOOsS32zMWXi/jC5T1sJmZKsdWNtYDdx+mplhgkl2N/ZBAyLw8uNf5DjEcoZNIXdR90V+TJS9+65dETvtsCplsinm1fQAFrWbLUs/ZPU6GUgciTq1TcLJbtoNdyX/DPrrCro3TViVUAfbRy/MoQIDAQAB"

    /** 解码后的 DER 字节，供 SharePolicyValidator.verifySignature 直接使用 */
    val DER: ByteArray by lazy { Base64.getDecoder().decode(BASE64_DER) }
}
