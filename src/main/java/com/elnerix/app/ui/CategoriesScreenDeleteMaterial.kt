/*
 * Suspend action that deletes one material together with the messages stored under its id.
 */
package com.elnerix.app.ui

import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.MaterialEntity

internal class CategoriesScreenDeleteMaterial(
    private val database: AppDatabase,
    private val material: MaterialEntity
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Messages are removed first, and only then the material row itself.
        database.messageDao().deleteByMaterial(material.id)
        database.materialDao().delete(material.id)
    }

}
