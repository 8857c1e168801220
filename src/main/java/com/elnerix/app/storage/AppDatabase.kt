/*
 * Declares the Room database with its entities and DAOs, plus hand-written migrations that step
 * older schemas up to VERSION. Each migration's SQL has to produce the tables, columns and indices
 * Room expects from the matching entity classes, or Room's validation fails when the database
 * opens. Within a step, statements run in order, so a column is added before anything that reads
 * it.
 */
package com.elnerix.app.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.elnerix.app.sharing.ShareInboxDao
import com.elnerix.app.sharing.ShareInboxEntity
import com.elnerix.app.sharing.ShareOutboxDao
import com.elnerix.app.sharing.ShareOutboxEntity

/**
 * Each step from 1 to VERSION needs its migration, or existing installs cannot upgrade.
 */
@Database(
    entities = [
        MessageEntity::class,
        WatchRuleEntity::class,
        RawNotificationEntity::class,
        CaptureReceipt::class,
        PendingAlert::class,
        MaterialEntity::class,
        ContentDedupStateEntity::class,
        DiagnosticEventEntity::class,
        ShareOutboxEntity::class,
        ShareInboxEntity::class,
        KeywordRuleEntity::class,
    ],
    version = AppDatabase.VERSION,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun watchRuleDao(): WatchRuleDao
    abstract fun reliabilityDao(): ReliabilityDao
    abstract fun materialDao(): MaterialDao
    abstract fun contentDedupDao(): ContentDedupDao
    abstract fun diagnosticDao(): DiagnosticDao
    abstract fun shareOutboxDao(): ShareOutboxDao
    abstract fun shareInboxDao(): ShareInboxDao
    abstract fun keywordRuleDao(): KeywordRuleDao
    abstract fun rawNotificationDao(): RawNotificationDao

    companion object {
        const val NAME = "elnerix.db"
        /**
         * Raising this needs a matching Migration from the previous version.
         */
        const val VERSION = 7

        /**
         * The dedup columns have no default, so existing messages get NULL in all four.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN dedupFirstAt INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN dedupLastAt INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN dedupCount INTEGER")
                db.execSQL("ALTER TABLE messages ADD COLUMN dedupLastAlertAt INTEGER")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets the step run even when the table is already present; column
                // names, types and NOT NULL flags must match ShareOutboxEntity exactly.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS share_outbox (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "recordId TEXT NOT NULL, category TEXT NOT NULL, payloadJson TEXT NOT NULL, " +
                        "state TEXT NOT NULL, attempts INTEGER NOT NULL, nextAttemptAt INTEGER NOT NULL, " +
                        "createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, " +
                        "serverReceipt TEXT, lastError TEXT)",
                )
                // The unique recordId index allows one outbox row per record, so a second row for
                // the same recordId conflicts.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_share_outbox_recordId ON share_outbox (recordId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_share_outbox_state ON share_outbox (state)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_share_outbox_nextAttemptAt ON share_outbox (nextAttemptAt)")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS share_inbox (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "remoteId TEXT NOT NULL, category TEXT NOT NULL, title TEXT NOT NULL, " +
                        "region TEXT, price TEXT, description TEXT NOT NULL, contact TEXT, " +
                        "receivedAt INTEGER NOT NULL, expiresAt INTEGER NOT NULL, " +
                        "isRead INTEGER NOT NULL, state TEXT NOT NULL)",
                )
                // The unique remoteId index keeps each remote item stored at most once.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_share_inbox_remoteId ON share_inbox (remoteId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_share_inbox_expiresAt ON share_inbox (expiresAt)")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS materials (" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "normalizedBody TEXT NOT NULL, body TEXT NOT NULL, phone TEXT, " +
                        "categories TEXT, firstReceivedAt INTEGER NOT NULL, lastReceivedAt INTEGER NOT NULL, " +
                        "totalCount INTEGER NOT NULL, retentionDays INTEGER)",
                )
                // Materials are unique by normalizedBody; the materialId column added to messages
                // below is nullable, so existing messages start without a material.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_materials_normalizedBody ON materials (normalizedBody)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_materials_categories ON materials (categories)")
                db.execSQL("ALTER TABLE messages ADD COLUMN materialId INTEGER")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // DEFAULT 0 gives existing rows a value for the NOT NULL column, so nothing starts
                // dismissed.
                db.execSQL("ALTER TABLE messages ADD COLUMN isCardDismissed INTEGER NOT NULL DEFAULT 0")
                // Backfill: among alerted, unarchived, unread, undismissed messages, the newest
                // 500 (by deviceReceivedAt, then id) stay as cards and the rest are marked
                // dismissed; LIMIT -1 OFFSET 500 selects every row past the first 500, so 620
                // matches dismiss the oldest 120, and 500 or fewer change nothing.
                db.execSQL(
                    "UPDATE messages SET isCardDismissed = 1 WHERE id IN (" +
                        "SELECT id FROM messages WHERE hasAlerted = 1 AND isArchived = 0 AND isRead = 0 AND isCardDismissed = 0 " +
                        "ORDER BY deviceReceivedAt DESC, id DESC LIMIT -1 OFFSET 500" +
                        ")",
                )
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing raw notifications start with zero attempts and retryAt 0.
                db.execSQL("ALTER TABLE raw_notifications ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE raw_notifications ADD COLUMN retryAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS capture_receipts (" +
                        "signature TEXT NOT NULL PRIMARY KEY, completedAt INTEGER NOT NULL, messageId INTEGER)",
                )
                // messageId is the primary key, so alert_outbox holds at most one row per message.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS alert_outbox (" +
                        "messageId INTEGER NOT NULL PRIMARY KEY, mode TEXT NOT NULL, sound INTEGER NOT NULL, " +
                        "vibration INTEGER NOT NULL, keywordStateIds TEXT NOT NULL, attempts INTEGER NOT NULL, retryAt INTEGER NOT NULL)",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_raw_notifications_retryAt ON raw_notifications (retryAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_capture_receipts_completedAt ON capture_receipts (completedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_capture_receipts_messageId ON capture_receipts (messageId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_alert_outbox_retryAt ON alert_outbox (retryAt)")
                // This composite index covers the columns the 4→5 backfill filters and orders on.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_messages_pending_cards ON messages (hasAlerted, isArchived, isRead, isCardDismissed, deviceReceivedAt, id)")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both flags default to 0 for rows already queued.
                db.execSQL("ALTER TABLE alert_outbox ADD COLUMN systemSubmitted INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE alert_outbox ADD COLUMN cardDelivered INTEGER NOT NULL DEFAULT 0")
            }
        }
    }
}
