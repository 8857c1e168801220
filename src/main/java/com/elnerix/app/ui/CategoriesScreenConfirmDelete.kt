package com.elnerix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.room.withTransaction
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.MaterialEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CategoriesScreenConfirmDelete(
    private val database: AppDatabase,
    private val context: Context,
    private val material: MaterialEntity,
    private val confirmDelete: MutableState<MaterialEntity?>,
    private val detail: MutableState<MaterialEntity?>,
    private val scope: CoroutineScope,
    private val loadJob: MutableState<Job?>,
    private val selected: MutableState<String>,
    private val summaries: MutableState<List<MaterialEntity?>?>,
    private val hasMore: MutableState<Boolean?>,
    private val spaceMsg: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        // Both deletes share one Room transaction, so a failure rolls back both. The exception
        // then skips the UI updates below.
        database.withTransaction(CategoriesScreenDeleteMaterial(database, this.material))
        // The dialog and detail are cleared only after the delete commits.
        this.confirmDelete.value = null
        this.detail.value = null
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.context, "已删除", 0).show()
        // The list is reloaded so the deleted material disappears from the summaries.
        loadCategories(this.scope, this.loadJob, this.database, this.selected, this.summaries, this.hasMore, this.spaceMsg, true)
    }

}
