package com.elnerix.core.dedup

import com.elnerix.core.time.Clock
import java.security.MessageDigest

/**
 * Idempotencia técnica. Clave primaria: messageTimestamp confiable.
 * Con timestamp se excluyen clave/postTime volátiles del Listener; sin él se usa la firma completa.
 * Se limpia por capacidad al insertar.
 */
class TechnicalIdempotency(
    private val clock: Clock,
    private val windowMs: Long = 30_000L,
    private val maxEntries: Int = 512,
) {
    /**
     * Insertion order lets evict drop the oldest keys first; re-putting a key keeps its position.
     */
    private val recent = linkedMapOf<TechnicalSignature, Long>()

    fun isDuplicate(sig: TechnicalSignature): Boolean {
        val now = clock.millis()
        val key = buildKey(sig)
        val last = recent[key]
        // A repeat after the window counts as new and refreshes the stored time.
        if (last != null && now - last < windowMs) return true
        recent[key] = now
        evict()
        return false
    }

    private fun buildKey(sig: TechnicalSignature): TechnicalSignature =
        when {
            sig.messageTimestamp != null ->
                // Clave primaria: timestamp confiable + identidad del mensaje
                sig.copy(notificationKey = "", notificationPostTime = null)
            else -> sig
        }

    private fun evict() {
        // Eviction goes by count only; expired entries stay until capacity is exceeded.
        if (recent.size <= maxEntries) return
        val it = recent.entries.iterator()
        while (it.hasNext() && recent.size > maxEntries) {
            it.next()
            it.remove()
        }
    }
}

/**
 * Clave durable para el store persistente de idempotencia.
 * Con messageTimestamp se excluyen clave/postTime volátiles; sin él se incluyen.
 * Los campos se codifican con prefijo de longitud y se resumen en SHA-256 hexadecimal.
 */
fun TechnicalSignature.durableKey(): String {
    // Length prefixes keep fields apart: "ab","c" gives "2:ab1:c", "a","bc" gives "1:a2:bc"; "-1:"
    // separates null from empty.
    val raw = listOf(
        sourcePackage,
        if (messageTimestamp != null) null else notificationKey,
        conversation,
        sender,
        text,
        messageTimestamp?.toString(),
        if (messageTimestamp != null) null else notificationPostTime?.toString(),
    ).joinToString("") { part ->
        if (part == null) "-1:" else "${part.length}:$part"
    }
    val bytes = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
    // 32 digest bytes give 64 lowercase hex characters.
    return bytes.joinToString("") { "%02x".format(it) }
}
