/*
 * Adapts FloatingCardWindow.showConfirmed into a suspending function over message entities that
 * returns the window's Boolean result.
 */
package com.elnerix.app.pipeline

import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.ui.card.FloatingCardWindow

internal class ShowConfirmedReference(private val receiver: FloatingCardWindow) :
    suspend (List<MessageEntity>) -> Boolean {
    override suspend fun invoke(entities: List<MessageEntity>): Boolean =
        receiver.showConfirmed(entities)
}
