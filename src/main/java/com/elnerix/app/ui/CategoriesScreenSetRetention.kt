/*
 * Suspend action that saves a retention value in days for one material, then puts the freshly read
 * material into a Compose state.
 */
package com.elnerix.app.ui

import androidx.compose.runtime.MutableState
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.MaterialEntity
import kotlinx.coroutines.CoroutineScope

internal class CategoriesScreenSetRetention(
    private val database: AppDatabase,
    private val material: MaterialEntity,
    private val days: Int?,
    private val detail: MutableState<MaterialEntity?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(it: CoroutineScope) {
        database.materialDao().setRetention(material.id, days)
        // Reading the row back by id shows what the database now holds rather than the stale
        // entity.
        detail.value = database.materialDao().byId(material.id)
    }

}
