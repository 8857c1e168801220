/*
 * End-to-end Robolectric tests that pass notifications through the listener service and check
 * stored messages, materials, dedup, alerts and worker retries. Before each test, notification
 * permission is granted and one keyword rule for 招聘 on com.tencent.mm is stored, the rule the
 * match reasons later cite as #1. messages() reads every stored row, and alertsWaiting() is true
 * while the reliability queue still has a next alert time.
 */
package com.elnerix.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Person
import android.content.Context
import com.elnerix.app.storage.toEntity
import com.elnerix.core.model.KeywordRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J2 capture and J3 delivery, from the listener to the system notification. */
@RunWith(RobolectricTestRunner::class)
class PipelineTest {
    @get:Rule val fresh = FreshProcess()
    private val app get() = RuntimeEnvironment.getApplication() as ElneRixApp
    private val db get() = app.container.database
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun rule() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        db.keywordRuleDao().insert(KeywordRule(id = 0, appPackage = WECHAT, keywords = listOf("招聘")).toEntity())
        // JUnit needs @Before methods to return void, so the block ends with Unit instead of the
        // insert's result.
        Unit
    }

    private fun messages() = runBlocking { db.messageDao().all() }
    private fun alertsWaiting() = runBlocking { db.reliabilityDao().nextAlertAt() } != null

    @Test
    fun keywordHitBecomesMessageMaterialAndNotification() {
        post(WECHAT, { setContentTitle("司机群"); setContentText("张三: 招聘司机 13800138000") })
        // Storage, the alert queue and the system notification finish at different times, so the
        // test waits for all three.
        waitUntil { messages().size == 1 && !alertsWaiting() && notifications.allNotifications.isNotEmpty() }

        val m = messages().single()
        assertEquals("张三", m.senderName)
        assertEquals("招聘司机 13800138000", m.body)
        assertEquals("RECRUITMENT", m.categories)
        assertTrue(m.matchReasons!!.contains("关键词规则#1命中"))
        assertTrue(m.hasAlerted)
        val material = runBlocking { db.materialDao().byId(m.materialId!!) }!!
        assertEquals("13800138000", material.phone)
        val posted = notifications.allNotifications.single()
        assertEquals("elnerix_alerts_v3_normal_s0_v0", posted.channelId)
        // An empty oldestReady means the raw notification was processed and not left for a retry.
        assertTrue(runBlocking { db.rawNotificationDao().oldestReady(Long.MAX_VALUE, 10) }.isEmpty())
    }

    @Test
    fun sameTextAgainIsSavedAsSuppressedWithoutAlert() {
        post(WECHAT, { setContentTitle("司机群"); setContentText("张三: 招聘司机 13800138000") })
        waitUntil { messages().size == 1 && !alertsWaiting() && notifications.allNotifications.size == 1 }
        // The same text posted a minute later is still stored as its own row, but marked as
        // suppressed.
        post(WECHAT, { setContentTitle("司机群"); setContentText("张三: 招聘司机 13800138000") }, System.currentTimeMillis() + 60_000)
        waitUntil { messages().size == 2 }

        // The repeat is the first row, consistent with messages() listing the newest row first, as
        // the MessagingStyle test also shows.
        val again = messages().first()
        assertTrue(again.dedupSuppressed)
        assertEquals(2, again.dedupCount)
        assertFalse(alertsWaiting())
        assertEquals(1, notifications.allNotifications.size)
        // Both copies share one material, counted twice.
        assertEquals(2, runBlocking { db.materialDao().byId(again.materialId!!) }!!.totalCount)
    }

    @Test
    fun messagingStyleSplitsAndUnwantedNotificationsLeaveNoRow() {
        val style = Notification.MessagingStyle(Person.Builder().setName("我").build())
            .setConversationTitle("工地群").setGroupConversation(true)
            .addMessage("招聘电工两名", 1_000L, Person.Builder().setName("李四").build())
            .addMessage("招聘焊工一名", 2_000L, Person.Builder().setName("王五").build())
        post(WECHAT, { setStyle(style) })
        waitUntil { messages().size == 2 }
        // Each MessagingStyle message becomes its own row; the later one, at 2,000 ms, comes
        // first.
        assertEquals(listOf("王五" to "招聘焊工一名", "李四" to "招聘电工两名"), messages().map { it.senderName to it.body })
        assertTrue(messages().all { it.conversationName == "工地群" })

        // No rule and no category: discarded. The system and the app itself: never stored.
        post(WECHAT, { setContentText("今天天气不错") })
        // Posts from the android package and from this app's own package must not be stored even
        // though their text matches the rule.
        post("android", { setContentText("招聘司机") })
        post(app.packageName, { setContentText("招聘司机") })
        waitUntil { runBlocking { db.rawNotificationDao().oldestReady(Long.MAX_VALUE, 10) }.isEmpty() }
        // After the raw queue drains, a short sleep gives any late insert time to appear before
        // the count is checked.
        Thread.sleep(300)
        assertEquals(2, messages().size)
    }

    @Test
    fun recordThatFailsIsRetriedByTheWorker() {
        val sql = db.openHelper.writableDatabase
        // The trigger aborts every insert into messages, so processing fails and the raw record
        // stays queued with one failed attempt.
        sql.execSQL("CREATE TRIGGER full BEFORE INSERT ON messages BEGIN SELECT RAISE(ABORT, 'disk full'); END")
        post(WECHAT, { setContentText("招聘司机") })
        waitUntil { runBlocking { db.rawNotificationDao().oldestReady(Long.MAX_VALUE, 10) }.singleOrNull()?.attempts == 1 }
        sql.execSQL("DROP TRIGGER full")
        // Retried by its own backoff, with no new notification to wake the worker.
        waitUntil { messages().size == 1 }
    }

    private companion object {
        const val WECHAT = "com.tencent.mm"
    }
}
