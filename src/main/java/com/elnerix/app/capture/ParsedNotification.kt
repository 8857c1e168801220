package com.elnerix.app.capture

import com.elnerix.core.dedup.TechnicalSignature
import com.elnerix.core.model.CapturedMessage

/**
 * Keeps a captured message together with its technical signature.
 */
data class ParsedNotification(
    val message: CapturedMessage,
    val technicalSignature: TechnicalSignature
)
