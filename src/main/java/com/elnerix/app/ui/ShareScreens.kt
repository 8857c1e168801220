/*
 * Suspending helper asking the app container's shareRemote to sync status, passing false.
 */
package com.elnerix.app.ui

import com.elnerix.app.ElneRixApp

suspend fun syncShareStatus(app: ElneRixApp) {
    app.container.shareRemote.syncStatus(false)
}
