package com.elnerix.core.rules

import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.model.KeywordRule
import com.elnerix.core.model.MatchMode
import com.elnerix.core.parse.TextNormalizer

object KeywordMatcher {

    /** Evaluate a keyword rule against a message. Mention-stripped body. */
    fun match(rule: KeywordRule, msg: CapturedMessage): KeywordMatchResult {
        if (!rule.enabled) return KeywordMatchResult(false, emptyList())
        if (msg.sourcePackage != rule.appPackage) return KeywordMatchResult(false, emptyList())
        if (!inScope(rule, msg)) return KeywordMatchResult(false, emptyList())
        return matchBody(rule, msg.body)
    }

    private fun inScope(rule: KeywordRule, msg: CapturedMessage): Boolean {
        // Names are compared exactly, without normalization; a null name is dropped, so a message
        // with neither fails any non-empty include list.
        val identities = listOfNotNull(msg.conversationName, msg.senderName)
        if (rule.scopeInclude.isNotEmpty() &&
            identities.none { id -> rule.scopeInclude.any { it == id } }
        ) return false
        if (rule.scopeExclude.isNotEmpty() &&
            identities.any { id -> rule.scopeExclude.any { it == id } }
        ) return false
        return true
    }

    private fun matchBody(rule: KeywordRule, body: String): KeywordMatchResult {
        // A stored keyword may itself hold a bulk list; split each defensively.
        val keywords = rule.keywords
            .flatMap { TextNormalizer.splitKeywords(it) }
            .distinct()
            .filter { TextNormalizer.forKeywordMatch(it).isNotEmpty() }

        // Without this guard, ALL mode would match every message, since all() on an empty list is
        // true.
        if (keywords.isEmpty()) return KeywordMatchResult(false, emptyList())

        // Mentions are stripped before lowercasing, so a keyword found only inside an @mention
        // never hits.
        val normalizedBody = TextNormalizer.forKeywordMatch(TextNormalizer.stripMentions(body))

        return when (rule.matchMode) {
            MatchMode.ANY -> {
                // Plain substring test with no word boundaries: "cat" hits "category".
                val hits = keywords.filter { normalizedBody.contains(TextNormalizer.forKeywordMatch(it)) }
                KeywordMatchResult(hits.isNotEmpty(), hits)
            }
            MatchMode.ALL -> {
                val allHit = keywords
                    .map { TextNormalizer.forKeywordMatch(it) }
                    .all { normalizedBody.contains(it) }
                KeywordMatchResult(allHit, if (allHit) keywords else emptyList())
            }
        }
    }
}
