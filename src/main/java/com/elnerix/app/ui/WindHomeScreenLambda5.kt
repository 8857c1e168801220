package com.elnerix.app.ui

import androidx.compose.runtime.Composer

/**
 * Holds the home screen model and callbacks so they can be run later as a composable function of
 * composer and flags.
 */
class WindHomeScreenLambda5(
    val model: HomeViewModel,
    val onGoMonitor: () -> Unit,
    val onGoCrowd: () -> Unit,
    val onRequestNotificationAccess: () -> Unit,
    val onRequestPostNotifications: () -> Unit,
    val onStartCat: () -> Unit,
    val onStopCat: () -> Unit,
    val onRequestScreenCapture: () -> Unit,
    val onUploadScreenshot: () -> Unit,
    val changed: Int,
) : Function2<Composer?, Int?, Unit> {
    public override fun invoke(composer: Composer?, flags: Int?) {
        // Forwards every captured value, then composer and flags, in this order.
        windHomeLambda6(
            model,
            onGoMonitor,
            onGoCrowd,
            onRequestNotificationAccess,
            onRequestPostNotifications,
            onStartCat,
            onStopCat,
            onRequestScreenCapture,
            onUploadScreenshot,
            changed,
            composer,
            flags
        )

    }
}
