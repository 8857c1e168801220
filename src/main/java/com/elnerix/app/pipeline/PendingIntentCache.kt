package com.elnerix.app.pipeline

import android.app.PendingIntent

/**
 * Insertion order, not access order, decides which entry is evicted first.
 */
class PendingIntentCache : LinkedHashMap<Long, PendingIntent>() {
    // Bounded cache: drops the oldest entry once more than 512 are held.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, PendingIntent>?): Boolean = size > 512
}
