package com.elnerix.core.rules

import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.model.WatchRule
import com.elnerix.core.model.WatchScope

/** Result of evaluating one watch rule, with a readable reason when it matched. */
data class WatchMatchResult(val matched: Boolean, val reason: String)

object WatchMatcher {

    /** Same app first, then the rule's scope; names are compared exactly. */
    fun match(rule: WatchRule, msg: CapturedMessage): WatchMatchResult {
        if (!rule.enabled || msg.sourcePackage != rule.appPackage) return NO_MATCH
        val group = rule.groupName
        val person = rule.personName
        return when (rule.scope) {
            WatchScope.APP_ALL -> WatchMatchResult(true, "${msg.sourceAppName}的全部消息")
            WatchScope.GROUP ->
                if (same(group, msg.conversationName)) WatchMatchResult(true, "群「$group」") else NO_MATCH
            WatchScope.PERSON ->
                if (same(person, msg.senderName)) WatchMatchResult(true, "联系人「$person」") else NO_MATCH
            WatchScope.PERSON_IN_GROUP ->
                if (same(group, msg.conversationName) && same(person, msg.senderName)) {
                    WatchMatchResult(true, "群「$group」中的「$person」")
                } else NO_MATCH
        }
    }

    // A blank name in the rule matches nothing.
    private fun same(wanted: String?, actual: String?) = !wanted.isNullOrBlank() && wanted == actual

    private val NO_MATCH = WatchMatchResult(false, "")
}
