/*
 * Starts, stops and restores the floating cat overlay service, and persists catEnabled in step
 * with each request. running is a process-wide flag: stop clears it, restoreIfEnabled reads it,
 * and start leaves it unchanged.
 */
package com.elnerix.app.ui.cat

import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.elnerix.app.Brand
import com.elnerix.app.ElneRixApp
import com.elnerix.app.SettingsStore

import kotlinx.coroutines.flow.MutableStateFlow

object CatController {
    /**
     * Prevents restoreIfEnabled from launching the service while it is marked as running.
     */
    val running = MutableStateFlow(false)

    fun start(context: Context) {
        // Persisted before the service starts, so later restores still see the user's choice even
        // if the start call throws.
        SettingsStore(context).catEnabled = true
        ContextCompat.startForegroundService(context, Intent(context, FloatingCatService::class.java))
    }

    fun restoreIfEnabled(context: Context) {
        val store = SettingsStore(context)
        // Restores only when the user enabled the cat, it is not marked running, and the overlay
        // permission is granted.
        if (!store.catEnabled || running.value || !Settings.canDrawOverlays(context)) return
        // A foreground service start can be refused when the app is in the background. The failure
        // is recorded instead of crashing, and it is silently dropped if the application is not an
        // ElneRixApp.
        runCatching { start(context) }.onFailure {
            (context.applicationContext as? ElneRixApp)
                ?.container
                ?.diagnostics
                ?.record("CAT_RESTORE", Brand.text("系统暂不允许后台恢复小猫，打开应用后重试"))
        }
    }

    fun stop(context: Context) {
        SettingsStore(context).catEnabled = false
        // Cleared at once, without waiting for the service to stop.
        running.value = false
        context.stopService(Intent(context, FloatingCatService::class.java))
    }
}
