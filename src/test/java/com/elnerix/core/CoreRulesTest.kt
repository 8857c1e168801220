package com.elnerix.core

import com.elnerix.core.category.CategoryClassifier
import com.elnerix.core.category.CategoryDefinition
import com.elnerix.core.dedup.ContentDedup
import com.elnerix.core.dedup.TechnicalSignature
import com.elnerix.core.dedup.durableKey
import com.elnerix.core.device.DeviceFamily
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.model.EvalOutcome
import com.elnerix.core.model.KeywordRule
import com.elnerix.core.model.MatchMode
import com.elnerix.core.model.RuleType
import com.elnerix.core.model.WatchRule
import com.elnerix.core.model.WatchScope
import com.elnerix.core.parse.PhoneExtractor
import com.elnerix.core.parse.TextNormalizer
import com.elnerix.core.rules.DecisionEngine
import com.elnerix.core.rules.KeywordMatcher
import com.elnerix.core.rules.MatchedRule
import com.elnerix.core.rules.WatchMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the capture and alert jobs rest on. */
class CoreRulesTest {
    private fun msg(body: String, group: String? = "司机群", sender: String? = "张三", pkg: String = WECHAT) =
        CapturedMessage(sourcePackage = pkg, sourceAppName = "微信", notificationKey = "k", deviceReceivedAt = 1,
            conversationName = group, senderName = sender, rawText = body, body = body)

    @Test
    fun keywordRulesMatchAppScopeAndMode() {
        val rule = KeywordRule(id = 1, appPackage = WECHAT, keywords = listOf("招聘，Driver"))
        assertEquals(listOf("招聘", "Driver"), KeywordMatcher.match(rule, msg("招聘 driver 两名")).hitKeywords)
        assertFalse(KeywordMatcher.match(rule, msg("招聘", pkg = "com.other")).matched)
        assertFalse(KeywordMatcher.match(rule.copy(enabled = false), msg("招聘")).matched)
        // ALL needs every word; a word only inside an @mention does not count.
        val all = rule.copy(matchMode = MatchMode.ALL)
        assertFalse(KeywordMatcher.match(all, msg("招聘 @driver")).matched)
        assertTrue(KeywordMatcher.match(all, msg("招聘 driver")).matched)
        // Scope: include needs the group or sender, exclude wins over a keyword hit.
        assertFalse(KeywordMatcher.match(rule.copy(scopeInclude = listOf("别的群")), msg("招聘")).matched)
        assertTrue(KeywordMatcher.match(rule.copy(scopeInclude = listOf("张三")), msg("招聘")).matched)
        assertFalse(KeywordMatcher.match(rule.copy(scopeExclude = listOf("司机群")), msg("招聘")).matched)
        assertFalse(KeywordMatcher.match(rule.copy(keywords = listOf(" ，、")), msg("招聘")).matched)
    }

    @Test
    fun watchScopes() {
        val rule = WatchRule(id = 1, appPackage = WECHAT)
        assertTrue(WatchMatcher.match(rule, msg("任何话")).matched)
        assertFalse(WatchMatcher.match(rule, msg("任何话", pkg = "com.other")).matched)
        val group = rule.copy(scope = WatchScope.GROUP, groupName = "司机群")
        assertTrue(WatchMatcher.match(group, msg("x")).reason.contains("司机群"))
        assertFalse(WatchMatcher.match(group, msg("x", group = "别的群")).matched)
        val person = rule.copy(scope = WatchScope.PERSON, personName = "张三")
        assertTrue(WatchMatcher.match(person, msg("x", group = null)).matched)
        assertFalse(WatchMatcher.match(person, msg("x", sender = "李四")).matched)
        val both = rule.copy(scope = WatchScope.PERSON_IN_GROUP, groupName = "司机群", personName = "张三")
        assertTrue(WatchMatcher.match(both, msg("x")).matched)
        assertFalse(WatchMatcher.match(both, msg("x", group = "别的群")).matched)
        assertFalse(WatchMatcher.match(rule.copy(scope = WatchScope.GROUP, groupName = null), msg("x")).matched)
    }

    @Test
    fun decisionTakesTheStrongestRuleAndSaveOnlyMutes() {
        fun matched(id: Long, mode: AlertMode, sound: Boolean) = MatchedRule(id, RuleType.KEYWORD, mode, sound, true, "r$id")
        val d = DecisionEngine.decide(listOf(matched(3, AlertMode.NORMAL, false), matched(5, AlertMode.STRONG, true), matched(2, AlertMode.STRONG, false)))
        assertEquals(AlertMode.STRONG, d.alertMode)
        assertFalse("tie goes to the lowest id", d.sound)
        assertEquals(3, d.matches.size)
        val quiet = DecisionEngine.decide(listOf(matched(1, AlertMode.SAVE_ONLY, true)))
        assertFalse(quiet.shouldAlert || quiet.sound || quiet.vibration)
        assertFalse(DecisionEngine.decide(emptyList()).shouldAlert)
        assertEquals(EvalOutcome.ALERT, DecisionEngine.outcome(true, true, true))
        assertEquals(EvalOutcome.SUPPRESSED, DecisionEngine.outcome(false, true, true))
        assertEquals(EvalOutcome.SAVE_ONLY, DecisionEngine.outcome(false, false, true))
        assertEquals(EvalOutcome.NO_MATCH, DecisionEngine.outcome(false, false, false))
    }

    @Test
    fun contentDedupAlertsAgainOnlyAfterTheInterval() {
        val rule = KeywordRule(id = 1, appPackage = WECHAT, keywords = listOf("招聘"), repeatIntervalMinutes = 5)
        val first = ContentDedup.evaluate(rule, "招聘  司机", null, 0)
        assertTrue(first.shouldAlert)
        assertEquals("招聘 司机", first.newState.normalizedBody)
        val alerted = ContentDedup.markAlerted(first.newState, 0)
        val soon = ContentDedup.evaluate(rule, "招聘 司机", alerted, 299_999)
        assertFalse(soon.shouldAlert)
        assertEquals(2, soon.newState.count)
        assertTrue(ContentDedup.evaluate(rule, "招聘 司机", soon.newState, 300_000).shouldAlert)
    }

    @Test
    fun durableKeyIgnoresVolatileFieldsOnlyWithAMessageTime() {
        val sig = TechnicalSignature(WECHAT, "key1", "群", "张三", "招聘", 1_000L, 5L)
        assertEquals(sig.durableKey(), sig.copy(notificationKey = "key2", notificationPostTime = 9L).durableKey())
        val noTime = sig.copy(messageTimestamp = null)
        assertNotEquals(noTime.durableKey(), noTime.copy(notificationPostTime = 9L).durableKey())
        assertNotEquals(sig.copy(sender = "ab", text = "c").durableKey(), sig.copy(sender = "a", text = "bc").durableKey())
        assertNotEquals(sig.copy(sender = null).durableKey(), sig.copy(sender = "").durableKey())
        assertEquals(64, sig.durableKey().length)
    }

    @Test
    fun classifierNormaliserAndPhones() {
        assertEquals(listOf("RECRUITMENT", "RENTAL"),
            CategoryClassifier.classify("诚聘司机，另有房屋出租", CategoryClassifier.defaultDefinitions()))
        val defs = listOf(CategoryDefinition("A", "甲", listOf("Car")), CategoryDefinition("B", "乙", listOf("car"), enabled = false),
            CategoryDefinition("C", "丙", listOf(" ")))
        assertEquals(listOf("A"), CategoryClassifier.classify("used CAR", defs))
        assertEquals(listOf("a", "b c", "d"), TextNormalizer.splitKeywords(" a ，b c、\nd;"))
        assertEquals("hi there", TextNormalizer.stripMentions("hi @bob there"))
        assertEquals(listOf("13800138000", "010-12345678"), PhoneExtractor.extractAll("座机 010-12345678 手机 13800138000"))
        assertEquals(DeviceFamily.OPPO_FAMILY, DeviceFamily.detect("OnePlus", "x"))
        assertEquals(DeviceFamily.XIAOMI, DeviceFamily.detect("unknown", " Redmi "))
        assertEquals(DeviceFamily.OTHER, DeviceFamily.detect("google", "pixel"))
    }

    private companion object {
        const val WECHAT = "com.tencent.mm"
    }
}
