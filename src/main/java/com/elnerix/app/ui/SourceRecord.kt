/*
 * Pairs a stored message entity with a material id.
 */
package com.elnerix.app.ui

import com.elnerix.app.storage.MessageEntity

data class SourceRecord(
    val materialId: Long,
    val message: MessageEntity,
)
