/*
 * Test helper that builds a Notification from the given builder block and passes it as a
 * StatusBarNotification straight to a newly created listener service. nextId gives each call its
 * own id, starting at 100, so repeated posts from one package never share an id. postTime defaults
 * to now, and tests can move it to stand for a later post.
 */
package com.elnerix.app

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import com.elnerix.app.capture.RadarNotificationListenerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

private var nextId = 100

/** Hands a notification to the listener service the way the host delivers it. */
fun post(pkg: String, build: Notification.Builder.() -> Unit, postTime: Long = System.currentTimeMillis()) {
    val app = RuntimeEnvironment.getApplication()
    val notification = Notification.Builder(app, "test").setSmallIcon(R.drawable.ic_notification).apply(build).build()
    val id = nextId++
    val sbn = StatusBarNotification(pkg, pkg, id, null, 10_000, 0, notification, Process.myUserHandle(), null, postTime)
    Robolectric.buildService(RadarNotificationListenerService::class.java).create().get().onNotificationPosted(sbn)
}
