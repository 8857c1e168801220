/*
 * Robolectric tests for the overlay windows: the floating cat service, the floating card stack,
 * alert notification channels and queued alert retries. windows reaches the shadow window manager
 * so that overlays() can keep only the views added as TYPE_APPLICATION_OVERLAY, and overlayTexts()
 * can walk their view trees and collect every TextView's text. Overlay drawing is allowed before
 * each test, so permission checks in these paths pass unless a test changes it.
 */
package com.elnerix.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.elnerix.app.alerts.AlertCoordinator
import com.elnerix.assets.ElneRixSpriteView
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.card.FloatingCardWindow
import com.elnerix.app.ui.cat.CatController
import com.elnerix.app.ui.cat.FloatingCatService
import com.elnerix.core.model.AlertDecision
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.model.KeywordRule
import com.elnerix.app.storage.toEntity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** J3 alerts, J14 floating cat, J15 floating cards. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    @get:Rule val fresh = FreshProcess()
    private val app get() = RuntimeEnvironment.getApplication() as ElneRixApp
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))

    @Before fun overlayAllowed() = ShadowSettings.setCanDrawOverlays(true)

    /** The overlay windows, not the activity's own window. */
    private fun overlays() = windows.views.filter {
        (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    }

    private fun overlayTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            // EditText extends TextView, so text typed into fields in an overlay is collected too.
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        overlays().forEach(::walk)
        return out
    }

    @Test
    fun catShowsTapsOpenCardsAndStopRemovesBoth() {
        val db = app.container.database
        runBlocking {
            // The message is stored and marked alerted before the cat starts, so the card opened
            // by a tap has this text to show.
            val id = db.messageDao().insert(sample("招聘司机 13800138000"))
            db.messageDao().markAlerted(id, 1)
        }
        CatController.start(app)
        // The start only records the service intent under Robolectric, so the test finds it among
        // the started services and builds the service itself. first throws if no intent targets
        // FloatingCatService.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == FloatingCatService::class.java.name }
        val service = Robolectric.buildService(FloatingCatService::class.java, intent).create().startCommand(0, 1)
        idle()
        // At this point the only overlay is the cat itself.
        assertEquals(1, overlays().size)
        assertTrue(CatController.running.value && RunningState.catVisible.value)

        val cat = overlays().single()
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart count as a tap, which opens the card as a
        // second overlay window.
        cat.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        cat.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        waitUntil { overlays().size == 2 }
        assertTrue(overlayTexts().contains("招聘司机 13800138000"))
        assertTrue(app.container.floatingCard.isShowing)

        // A drag moves the cat and saves where it was left; a double tap opens the settings.
        val x = (cat.layoutParams as WindowManager.LayoutParams).x
        val d = SystemClock.uptimeMillis()
        cat.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        cat.dispatchTouchEvent(MotionEvent.obtain(d, d + 50, MotionEvent.ACTION_MOVE, 105f, 55f, 0))
        cat.dispatchTouchEvent(MotionEvent.obtain(d, d + 100, MotionEvent.ACTION_UP, 105f, 55f, 0))
        // The saved position is the starting x plus 100, the horizontal distance from the down at
        // 5 to the up at 105.
        assertEquals((x + 100).toFloat(), app.container.settingsStore.catX)
        val e = SystemClock.uptimeMillis()
        // Two down and up pairs, at 0/40 ms and 100/140 ms, make a double tap; even indices are
        // downs.
        listOf(0L, 40L, 100L, 140L).forEachIndexed { i, at ->
            val action = if (i % 2 == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP
            cat.dispatchTouchEvent(MotionEvent.obtain(e, e + at, action, 5f, 5f, 0))
        }
        idle()
        // The double tap is checked by the next activity the application started.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // A restyle rebuilds the cat, which shows the unread count at once.
        fun catNow() = overlays().filterIsInstance<ViewGroup>().single { it.getChildAt(0) is ElneRixSpriteView }
        // 119 more messages push the count past 99, so the badge shows the capped label.
        runBlocking { repeat(119) { db.messageDao().insert(sample("第${it}条")) } }
        waitUntil { (catNow().getChildAt(1) as TextView).text == "99+" }
        // Bumping the appearance version makes the service rebuild the cat. The new view must be a
        // different object and still show the badge at once, without waiting for a count change.
        RunningState.catAppearanceVersion.value++
        idle()
        assertTrue(catNow() !== cat)
        assertEquals("99+", (catNow().getChildAt(1) as TextView).text.toString())
        assertEquals(View.VISIBLE, catNow().getChildAt(1).visibility)

        CatController.stop(app)
        service.destroy() // what the host does once the service is stopped
        // After destroy, the cat and card windows are both gone and both running flags are false.
        assertTrue(overlays().isEmpty())
        assertFalse(CatController.running.value || RunningState.catVisible.value)
    }

    @Test
    fun diagnosticsPreviewShowsLongCardAndCloseRemovesIt() {
        val activity = launchMain()
        clickText(activity, "运行帮助")
        // Without notification listener access the diagnostics status reads 否, and no alert has
        // been recorded yet.
        assertEquals("否", statusOf(activity, "A. 通知读取已授权"))
        assertTrue(texts(activity).contains("最近一次提醒：无"))
        clickText(activity, "长文案")
        // The long preview opens one card overlay whose text starts and ends with the fixed
        // phrases, so the body is shown in full.
        assertEquals(1, overlays().size)
        assertTrue(overlayTexts().any { it.startsWith("这是一条较长的正文") && it.endsWith("电话13800000001") })
        clickText(activity, "关闭")
        assertTrue(overlays().isEmpty())
        // Untouched, the stack collapses after 15 s.
        clickText(activity, "短文案")
        assertEquals(1, overlays().size)
        // Idling the main looper by COLLAPSE_MS runs the delayed collapse, which removes the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FloatingCardWindow.COLLAPSE_MS))
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun alertChannelsFollowModeSoundAndVibration() {
        val alerts = AlertCoordinator(app)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val nm = shadowOf(manager)
        val message = CapturedMessage(id = 1, sourcePackage = "com.tencent.mm", sourceAppName = "微信", notificationKey = "k",
            deviceReceivedAt = 1, rawText = "招聘", body = "招聘司机")
        val strong = AlertDecision(emptyList(), AlertMode.STRONG, shouldAlert = true, sound = true, vibration = true)
        val quiet = AlertDecision(emptyList(), AlertMode.NORMAL, shouldAlert = true, sound = false, vibration = false)

        // alert returns false while POST_NOTIFICATIONS is not granted, and true once it is.
        assertFalse("no permission, no alert", alerts.alert(message, strong))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(alerts.alert(message, strong))
        assertTrue(alerts.alert(message.copy(id = 2), quiet))
        // The expected channel IDs pair each mode with its sound and vibration flags, so the two
        // decisions land on separate channels, listed in the order posted.
        assertEquals(listOf("elnerix_alerts_v3_strong_s1_v1", "elnerix_alerts_v3_normal_s0_v0"),
            nm.allNotifications.map { it.channelId })
        assertTrue(manager.getNotificationChannel("elnerix_alerts_v3_strong_s1_v1").shouldVibrate())
        assertFalse(manager.getNotificationChannel("elnerix_alerts_v3_normal_s0_v0").shouldVibrate())
    }

    private fun keywordRule() = runBlocking {
        // Stores a rule for 招聘 on com.tencent.mm so that the posted notifications below become
        // kept messages.
        app.container.database.keywordRuleDao().insert(KeywordRule(id = 0, appPackage = "com.tencent.mm", keywords = listOf("招聘")).toEntity())
    }

    @Test
    fun deliveredAlertShowsTheCardsWhenOverlayIsAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        keywordRule()
        post("com.tencent.mm", { setContentText("招聘司机 13800138000") })
        // The pipeline runs off the test thread, so the card's text is polled for.
        waitUntil { overlayTexts().contains("招聘司机 13800138000") }
        // A null nextAlertAt means nothing is left in the alert queue, so delivery has finished
        // before the dial button text is checked.
        waitUntil { runBlocking { app.container.database.reliabilityDao().nextAlertAt() } == null }
        assertTrue(overlayTexts().contains("拨打 13800138000"))
    }

    @Test
    fun deniedAlertStaysQueuedForRetry() {
        val db = app.container.database
        keywordRule()
        post("com.tencent.mm", { setContentText("招聘司机") })
        // Without notification permission, delivery fails and the alert stays queued; the test
        // waits until at least one attempt has been counted.
        waitUntil { runBlocking { db.reliabilityDao().alertsReady(Long.MAX_VALUE, 10) }.any { it.attempts >= 1 } }
        val waiting = runBlocking { db.reliabilityDao().alertsReady(Long.MAX_VALUE, 10) }.single()
        // retryAt no older than a second ago means the retry is scheduled, not overdue, and the
        // alert was never handed to the system.
        assertTrue(waiting.retryAt > System.currentTimeMillis() - 1_000)
        assertFalse(waiting.systemSubmitted)

        // Once notifications are allowed, the retry fires by itself and posts the alert once.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The wait covers both the posted notification and the emptied queue, and a count of
        // exactly one shows the retry didn't post twice.
        waitUntil { posted.allNotifications.isNotEmpty() && runBlocking { db.reliabilityDao().nextAlertAt() } == null }
        assertEquals(1, posted.allNotifications.size)
    }

    /**
     * Every sample shares package, sender and notificationKey "k" and starts with no alert time,
     * so only the body tells them apart.
     */
    private fun sample(body: String) = MessageEntity(
        rawId = null, sourcePackage = "com.tencent.mm", sourceAppName = "微信", notificationKey = "k",
        notificationId = 1, tag = null, deviceReceivedAt = 1, postTime = 1, messageTime = null,
        conversationName = null, senderName = "张三", senderId = null, rawText = body, body = body,
        reliability = "PROBABLE", parserVersion = 1, categories = null, alertedAt = null, alertMode = null,
        matchReasons = null, dedupReason = null,
    )
}
