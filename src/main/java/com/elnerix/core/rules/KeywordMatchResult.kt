package com.elnerix.core.rules

/** Result of evaluating one keyword rule: whether it matched and which keywords hit. */
data class KeywordMatchResult(val matched: Boolean, val hitKeywords: List<String>)
