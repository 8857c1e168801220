/*
 * Processes, then acknowledges, a capture's raw id, calling persist first only when no existing id
 * is given.
 */
package com.elnerix.app.pipeline

suspend fun processJournalCapture(
  existingRawId: Long?,
  persist: suspend () -> Long,
  process: suspend (Long) -> Unit,
  acknowledge: suspend (Long) -> Unit,
) {
  val rawId: Long = existingRawId ?: persist()
  process(rawId)
  acknowledge(rawId)
}
