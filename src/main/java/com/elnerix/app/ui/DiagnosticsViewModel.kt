/*
 * Exposes the app database's most recent diagnostic events to the UI as a StateFlow.
 */
package com.elnerix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.DiagnosticEventEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** 观察最近诊断事件。 */
class DiagnosticsViewModel(app: Application) : AndroidViewModel(app) {
    private val db: AppDatabase = db(app)

/**
 * Asks observeRecent for 200 rows and starts as an empty list. The query keeps running for 5
 * seconds after the last collector leaves, so a quick screen recreation does not restart it.
 */
val events: StateFlow<List<DiagnosticEventEntity>> = db.diagnosticDao()
    .observeRecent(200)
    .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
}
