/*
 * Four possible results of evaluating a message, from NO_MATCH to ALERT.
 */
package com.elnerix.core.model

enum class EvalOutcome { NO_MATCH, SAVE_ONLY, SUPPRESSED, ALERT }
