package com.elnerix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide observable app state.
 */
object RunningState {
    /**
     * These flows live in memory only, so each starts again at its default after a process
     * restart.
     */
    val listenerConnected = MutableStateFlow(false)

    val catVisible = MutableStateFlow(false)

    /**
     * Null means no alert result has been set yet in this process.
     */
    val lastAlertResult = MutableStateFlow<String?>(null)

    val paused = MutableStateFlow(false)

    /** Epoch millis of the last matched alert, 0 if none. */
    val lastMatchedAlertAt = MutableStateFlow(0L)

    val settingsForeground = MutableStateFlow(false)

    /** Changed to request a collapse; observers react to each new value. */
    val collapseRequest = MutableStateFlow(0L)

    /** Bumped whenever the cat's appearance should be rebuilt. */
    val catAppearanceVersion = MutableStateFlow(0L)
}
