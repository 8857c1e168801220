/*
 * Keeps the latest PendingIntent per message id in a synchronized, access-ordered map capped at
 * 512 entries.
 */
package com.elnerix.app.di

import android.app.PendingIntent

/**
 * 跳转意图注册表：按消息 id 持有最近的 PendingIntent。进程内内存、LRU 上限 512，
 * 不持久化。
 */
class ContentIntentRegistry {
    /**
     * Access order makes get count as use, so the 513th put evicts the least recently used entry.
     */
    private val map: MutableMap<Long, PendingIntent> = object : LinkedHashMap<Long, PendingIntent>(512, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, PendingIntent>?): Boolean = size > 512
    }

    @Synchronized fun put(messageId: Long, intent: PendingIntent?) {
        // A null intent is ignored and leaves any earlier entry in place.
        if (intent != null) map[messageId] = intent
    }
    @Synchronized fun get(messageId: Long): PendingIntent? = map[messageId]
    @Synchronized fun remove(messageId: Long) { map.remove(messageId) }
}
