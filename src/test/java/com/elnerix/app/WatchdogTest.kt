package com.elnerix.app

import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import com.elnerix.app.capture.RadarNotificationListenerService
import com.elnerix.app.ui.cat.FloatingCatService
import com.elnerix.app.watchdog.WatchdogService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/** J16: the watchdog keeps the listener and the cat going, and leaves when neither is needed. */
@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    @get:Rule val fresh = FreshProcess()
    private val app get() = RuntimeEnvironment.getApplication() as ElneRixApp

    @Test
    fun heartbeatRebindsListenerAndRestartsCat() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, RadarNotificationListenerService::class.java).flattenToString())
        ShadowSettings.setCanDrawOverlays(true)
        app.container.settingsStore.catEnabled = true
        val service = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WatchdogService.HEARTBEAT_MS))
        waitUntil { runBlocking { app.container.database.diagnosticDao().recent(50) }.any { it.message == "监听掉线，已请求系统重新绑定" } }
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component!!.className == FloatingCatService::class.java.name })
    }

    @Test
    fun stopsItselfWhenNothingNeedsGuarding() {
        val service = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
