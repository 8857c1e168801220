/*
 * Turns message DAO queries into StateFlows for the home and history screens, and launches DAO
 * writes. Each view model looks up the shared AppDatabase through db() and converts the cold DAO
 * flows with stateIn in viewModelScope. With WhileSubscribed(5000), collection continues for 5
 * seconds after the last subscriber leaves, so a quick configuration change does not restart the
 * query.
 */
package com.elnerix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import com.elnerix.app.ElneRixApp
import com.elnerix.app.storage.AppDatabase

/**
 * Throws ClassCastException if the Application is not a ElneRixApp.
 */
internal fun db(app: Application): AppDatabase = (app as ElneRixApp).container.database

/** 首页：待看卡片、未读数与标记已读。 */
class HomeViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Looked up once so that each flow and write uses the same database instance.
     */
    private val db = db(app)

    /**
     * Holds emptyList until the DAO emits, so the UI sees an empty list first rather than null.
     */
    val pending = db.messageDao().observeUnread()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val unreadCount = db.messageDao().observeUnreadCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Returns the launched Job. The write is cancelled if the view model is cleared before it
     * runs.
     */
    fun markRead(id: Long) = viewModelScope.launch { db.messageDao().markRead(id) }
}

/** 历史：最近保存的消息，最新在前。 */
class HistoryViewModel(app: Application) : AndroidViewModel(app) {
    val latest = db(app).messageDao().observeLatest(HISTORY_LIMIT)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private companion object {
        // The maximum number of rows passed to observeLatest.
        const val HISTORY_LIMIT = 500
    }
}
