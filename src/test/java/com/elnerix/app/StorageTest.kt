/*
 * Exercises `AppDatabase` through its DAOs, mostly on a new in-memory Room database per test, plus
 * one file-based database that is rewritten by hand to the older schema. Covered are the capping
 * of pending alert cards, the `MIGRATION_6_7` upgrade of `alert_outbox`, the alert retry queue and
 * capture receipts, and the size cap on the diagnostics table. Each test closes the database it
 * opened.
 */
package com.elnerix.app

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.elnerix.app.diagnostics.Diagnostics
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.DiagnosticEventEntity
import com.elnerix.app.storage.CaptureReceipt
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.storage.PendingAlert
import com.elnerix.app.storage.PendingCardPolicy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val fresh = FreshProcess()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each call builds a separate empty database. Main-thread queries are allowed because the
     * tests call the DAOs directly on the test thread.
     */
    private fun memoryDb() = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()

    @Test
    fun freshDatabaseKeepsOnlyTheNewestPendingCards() = runBlocking {
        val db = memoryDb()
        // A database created from scratch is already at `AppDatabase.VERSION`, with no migration
        // involved.
        assertEquals(AppDatabase.VERSION, db.openHelper.writableDatabase.version)
        val dao = db.messageDao()
        // The three messages below (alerted then read, alerted but dismissed, never alerted) are
        // each expected to stay out of the unread list.
        val read = dao.insert(message(at = 5_000)).also { dao.markAlerted(it, 1); dao.markRead(it) }
        val dismissed = dao.insert(message(at = 5_001).copy(isCardDismissed = true)).also { dao.markAlerted(it, 1) }
        dao.insert(message(at = 5_002)) // never alerted
        // There are MAX_PENDING + 2 alerted messages at times 0, 1, 2 and so on, each going
        // through `markAlertedAndTrim`. The trim leaves only the newest MAX_PENDING pending, so
        // the two oldest drop out.
        val ids = (0 until PendingCardPolicy.MAX_PENDING + 2).map { i ->
            dao.insert(message(at = i.toLong())).also { dao.markAlertedAndTrim(it, 1) }
        }
        // The large limit leaves the size of the result to the trim, not to the query.
        val pending = dao.recentUnread(limit = 1_000)
        assertEquals(PendingCardPolicy.MAX_PENDING, pending.size)
        assertEquals(ids.reversed().take(PendingCardPolicy.MAX_PENDING), pending.map { it.id })
        // The oldest trimmed message is still stored but flagged dismissed, so trimming hides
        // cards rather than deleting rows.
        assertTrue(dao.byId(ids[0])!!.isCardDismissed)
        assertFalse(pending.any { it.id == read || it.id == dismissed })
        db.close()
    }

    @Test
    fun version6DatabaseMigratesTo7() {
        val file = app.getDatabasePath("old.db")
        // A version 7 file whose alert_outbox is put back to what MIGRATION_5_6 leaves.
        Room.databaseBuilder(app, AppDatabase::class.java, "old.db").allowMainThreadQueries().build().apply { openHelper.writableDatabase; close() }
        SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { old ->
            old.execSQL("DROP TABLE alert_outbox")
            old.execSQL("CREATE TABLE alert_outbox (messageId INTEGER NOT NULL PRIMARY KEY, mode TEXT NOT NULL, sound INTEGER NOT NULL, vibration INTEGER NOT NULL, keywordStateIds TEXT NOT NULL, attempts INTEGER NOT NULL, retryAt INTEGER NOT NULL)")
            old.execSQL("CREATE INDEX index_alert_outbox_retryAt ON alert_outbox (retryAt)")
            old.execSQL("INSERT INTO alert_outbox VALUES (9, 'NORMAL', 1, 0, '', 2, 0)")
            old.version = 6
        }
        // Only `MIGRATION_6_7` is registered, so Room must open the version 6 file with that one
        // migration. The old row keeps attempts = 2, and both new columns read 0.
        val db = Room.databaseBuilder(app, AppDatabase::class.java, "old.db").addMigrations(AppDatabase.MIGRATION_6_7).allowMainThreadQueries().build()
        val row = db.query("SELECT attempts, systemSubmitted, cardDelivered FROM alert_outbox", null).use {
            it.moveToFirst(); listOf(it.getInt(0), it.getInt(1), it.getInt(2))
        }
        assertEquals(listOf(2, 0, 0), row)
        assertEquals(7, db.openHelper.readableDatabase.version)
        db.close()
    }

    @Test
    fun alertQueueAndReceipts() = runBlocking {
        val db = memoryDb()
        val rel = db.reliabilityDao()
        val a = db.messageDao().insert(message(at = 1))
        val b = db.messageDao().insert(message(at = 2))
        rel.queueAlert(PendingAlert(a, "NORMAL", sound = false, vibration = false, keywordStateIds = ""))
        rel.queueAlert(PendingAlert(b, "STRONG", sound = true, vibration = true, keywordStateIds = "3"))
        // An alert whose message is gone is dropped as it is queued.
        rel.queueAlert(PendingAlert(999, "NORMAL", sound = false, vibration = false, keywordStateIds = ""))
        // The alert for message 999 is absent and the other two are listed in queue order, which
        // backs up the comment above.
        assertEquals(listOf(a, b), rel.alertsReady(now = 0, limit = 10).map { it.messageId })

        // A retry pushes the alert's due time to 5,000 and raises its attempt count from 0 to 1.
        rel.retryAlert(a, retryAt = 5_000)
        // At 4,999 the retried alert is not yet due. At 5,000 it is due, which makes the bound
        // inclusive.
        assertEquals(listOf(b), rel.alertsReady(now = 4_999, limit = 10).map { it.messageId })
        assertEquals(1, rel.alertsReady(now = 5_000, limit = 10).first { it.messageId == a }.attempts)

        // A submitted alert is due at once and no longer counts as waiting for the trim.
        rel.systemSubmitted(a)
        rel.cardDelivered(a)
        // With `keep = 0`, only `b` still counts as waiting, so `b` alone is removed and `a` is
        // left.
        assertEquals(1, rel.trimWaitingAlerts(keep = 0))
        val left = rel.alertsReady(now = 0, limit = 10).single()
        assertTrue(left.systemSubmitted && left.cardDelivered)
        rel.acknowledgeAlert(a)
        // Once `a` is acknowledged the queue is empty, and `nextAlertAt` has no time to return.
        assertNull(rel.nextAlertAt())

        rel.complete(CaptureReceipt("sig", completedAt = 100, messageId = a))
        rel.complete(CaptureReceipt("sig", completedAt = 200, messageId = b)) // the first receipt stays
        // The kept receipt points at `a`, so `b` gets no message receipt from the repeated
        // signature.
        assertTrue(rel.completed("sig") && rel.hasMessageReceipt(a) && !rel.hasMessageReceipt(b))
        // Pruning removes receipts with `completedAt` strictly below `before`: 100 keeps the
        // receipt at 100, and 101 removes it.
        assertEquals(0, rel.pruneReceipts(before = 100))
        assertEquals(1, rel.pruneReceipts(before = 101))
        assertFalse(rel.completed("sig"))
        db.close()
    }

    @Test
    fun diagnosticsKeepTheNewest2000Every64Inserts() = runBlocking {
        val db = memoryDb()
        val dao = db.diagnosticDao()
        // The Diagnostics instance gets the test's `runBlocking` scope as its coroutine scope.
        val diagnostics = Diagnostics(dao, this)
        // Rows inserted straight through the DAO do not trigger the trim, so 2,110 rows sit in the
        // table untouched.
        repeat(2_110) { dao.insert(DiagnosticEventEntity(timestamp = 1, category = "OLD", message = "$it")) }
        diagnostics.recordSync("NEW", "2111")
        // The first `recordSync` still leaves all 2,111 rows. The second one trims the table to
        // 2,000, and its own entry comes back first from `recent`.
        assertEquals(2_111, dao.recent(5_000).size)
        diagnostics.recordSync("NEW", "2112")
        val kept = dao.recent(5_000)
        assertEquals(2_000, kept.size)
        assertEquals("2112", kept.first().message)
        db.close()
    }

    /**
     * The notification key is built from the timestamp, so messages created at different times
     * never share a key.
     */
    private fun message(at: Long) = MessageEntity(
        rawId = null, sourcePackage = "com.tencent.mm", sourceAppName = "微信", notificationKey = "k$at",
        notificationId = 1, tag = null, deviceReceivedAt = at, postTime = at, messageTime = null,
        conversationName = null, senderName = "张三", senderId = null, rawText = "招聘", body = "招聘 $at",
        reliability = "PROBABLE", parserVersion = 1, categories = null, alertedAt = null, alertMode = null,
        matchReasons = null, dedupReason = null,
    )
}
