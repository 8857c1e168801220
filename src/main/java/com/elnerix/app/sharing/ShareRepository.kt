package com.elnerix.app.sharing

import com.elnerix.app.storage.AppDatabase
import com.elnerix.core.category.CategoryClassifier
import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.parse.PhoneExtractor
import com.elnerix.core.sharing.ShareCategory
import com.elnerix.core.sharing.ShareRecord
import com.elnerix.core.time.Clock
import java.util.UUID

/**
 * 捕获到的消息进入分享发件箱：仅当分享开启、有当前未暂停的策略，且策略允许其来源与类别时。
 */
class ShareRepository(
    private val db: AppDatabase,
    private val settings: ShareSettings,
    private val policyManager: SharePolicyManager,
    private val clock: Clock,
) {
    suspend fun onMessageCaptured(message: CapturedMessage) {
        if (!settings.enabled) return
        val policy = policyManager.currentPolicy() ?: return
        if (policy.sharePaused || message.sourcePackage !in policy.allowedSources) return
        // The first default category of the body that the policy allows.
        val category = CategoryClassifier.classify(message.body)
            .mapNotNull { ShareCategory.fromName(it.name) }
            .firstOrNull { policy.categoryAllowed(it) } ?: return
        val now = clock.millis()
        val record = ShareRecord(
            recordId = UUID.randomUUID().toString(),
            category = category,
            title = message.body.take(TITLE_LENGTH),
            region = settings.region,
            price = null,
            description = message.body,
            contact = PhoneExtractor.extract(message.body),
            sourceTime = message.messageTime ?: message.postTime,
            receivedAt = message.deviceReceivedAt,
            expiresAt = message.deviceReceivedAt + RECORD_LIFETIME_MS,
            policyVersion = policy.policyVersion.toInt(),
        )
        db.shareOutboxDao().insert(
            ShareOutboxEntity(
                recordId = record.recordId,
                category = category.name,
                payloadJson = ShareRecordJson.encode(record),
                state = "PENDING",
                attempts = 0,
                nextAttemptAt = now,
                createdAt = now,
                updatedAt = now,
                serverReceipt = null,
                lastError = null,
            ),
        )
    }

    private companion object {
        const val TITLE_LENGTH = 30
        const val RECORD_LIFETIME_MS = 7 * 86_400_000L
    }
}
