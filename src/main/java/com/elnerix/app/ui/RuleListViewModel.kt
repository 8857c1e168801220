/*
 * Bridges the keyword and watch rule tables to the UI, turning each list into a StateFlow that
 * stays alive five seconds after its last collector leaves. Deletes and toggles launch in
 * viewModelScope and return at once, while lookups and saves suspend so callers get the row or id.
 */
package com.elnerix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elnerix.app.storage.KeywordRuleEntity
import com.elnerix.app.storage.WatchRuleEntity
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class RuleListViewModel(app: Application) : AndroidViewModel(app) {
    private val db = db(app)

    /**
     * Starts as emptyList(), so an empty table and a query that has not loaded yet look the same.
     */
    val keywordRules = db.keywordRuleDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val watchRules = db.watchRuleDao().observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun deleteKeyword(id: Long) = viewModelScope.launch { db.keywordRuleDao().delete(id) }
    fun deleteWatch(id: Long) = viewModelScope.launch { db.watchRuleDao().delete(id) }
    fun toggleKeyword(id: Long, enabled: Boolean) =
        viewModelScope.launch { db.keywordRuleDao().setEnabled(id, enabled) }

    fun toggleWatch(id: Long, enabled: Boolean) =
        viewModelScope.launch { db.watchRuleDao().setEnabled(id, enabled) }

    suspend fun keywordById(id: Long) = db.keywordRuleDao().byId(id)
    suspend fun watchById(id: Long) = db.watchRuleDao().byId(id)

    /** Inserts a new rule (id <= 0) and returns its new id, otherwise updates it and returns its id. */
    suspend fun saveKeyword(e: KeywordRuleEntity): Long =
        if (e.id <= 0L) db.keywordRuleDao().insert(e)
        else e.id.also { db.keywordRuleDao().update(e) }

    /**
     * Same rule as saveKeyword: id 0 inserts and returns the new id, and id 7 updates and returns
     * 7.
     */
    suspend fun saveWatch(e: WatchRuleEntity): Long =
        if (e.id <= 0L) db.watchRuleDao().insert(e)
        else e.id.also { db.watchRuleDao().update(e) }
}
