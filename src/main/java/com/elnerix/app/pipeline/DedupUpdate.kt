/*
 * Carries one entity's ContentDedupState, keyed by its entity id.
 */
package com.elnerix.app.pipeline

import com.elnerix.core.dedup.ContentDedupState

data class DedupUpdate(
  val entityId: Long,
  val state: ContentDedupState,
)
