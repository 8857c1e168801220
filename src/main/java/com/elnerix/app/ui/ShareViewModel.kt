/*
 * Gives the UI the share outbox history as a StateFlow read through the app's container database.
 * It starts with an empty list, and the query stays subscribed five seconds after the last
 * observer leaves.
 */
package com.elnerix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elnerix.app.ElneRixApp
import com.elnerix.app.sharing.ShareOutboxEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class ShareViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException unless the application class is ElneRixApp.
     */
    private val db = (app as ElneRixApp).container.database

    val history: StateFlow<List<ShareOutboxEntity>> = db.shareOutboxDao().observeHistory()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
}
