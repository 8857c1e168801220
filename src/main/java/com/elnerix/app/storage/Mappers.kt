package com.elnerix.app.storage

import com.elnerix.core.dedup.ContentDedupState
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.model.KeywordRule
import com.elnerix.core.model.MatchMode
import com.elnerix.core.model.Reliability
import com.elnerix.core.model.WatchRule
import com.elnerix.core.model.WatchScope

// core 类型与 Room Entity 互转。

fun alertModeOf(s: String?) = when (s) {
    "STRONG" -> AlertMode.STRONG
    "SAVE_ONLY" -> AlertMode.SAVE_ONLY
    else -> AlertMode.NORMAL
}

/**
 * Anything but "ALL", including null or an unknown name, becomes ANY; these parsers never throw on
 * bad input.
 */
fun matchModeOf(s: String?) = when (s) {
    "ALL" -> MatchMode.ALL
    else -> MatchMode.ANY
}

/**
 * Unknown or null scope names fall back to APP_ALL.
 */
fun watchScopeOf(s: String?) = when (s) {
    "PERSON" -> WatchScope.PERSON
    "GROUP" -> WatchScope.GROUP
    "PERSON_IN_GROUP" -> WatchScope.PERSON_IN_GROUP
    else -> WatchScope.APP_ALL
}

// ---- Rule ----
fun KeywordRuleEntity.toCore() = KeywordRule(
    id = id,
    appPackage = appPackage,
    keywords = JsonLists.decode(keywordsJson),
    matchMode = matchModeOf(matchMode),
    scopeInclude = JsonLists.decode(scopeIncludeJson),
    scopeExclude = JsonLists.decode(scopeExcludeJson),
    alertMode = alertModeOf(alertMode),
    soundEnabled = soundEnabled,
    vibrationEnabled = vibrationEnabled,
    repeatIntervalMinutes = repeatIntervalMinutes,
    enabled = enabled
)

/**
 * Empty scope lists are stored as null, and JsonLists.decode reads null back as empty, so the
 * round trip keeps them empty. The core rule holds no creation time: a new rule is stamped with the
 * current time, and an update passes the stored createdAt.
 */
fun KeywordRule.toEntity(createdAt: Long = System.currentTimeMillis()) = KeywordRuleEntity(
    id = id,
    appPackage = appPackage,
    keywordsJson = JsonLists.encode(keywords),
    matchMode = matchMode.name,
    scopeIncludeJson = if (scopeInclude.isEmpty()) null else JsonLists.encode(scopeInclude),
    scopeExcludeJson = if (scopeExclude.isEmpty()) null else JsonLists.encode(scopeExclude),
    alertMode = alertMode.name,
    soundEnabled = soundEnabled,
    vibrationEnabled = vibrationEnabled,
    repeatIntervalMinutes = repeatIntervalMinutes,
    enabled = enabled,
    createdAt = createdAt
)

// ---- WatchRule ----
fun WatchRuleEntity.toCore() = WatchRule(
    id = id,
    appPackage = appPackage,
    scope = watchScopeOf(scope),
    groupName = groupName,
    personName = personName,
    alertMode = alertModeOf(alertMode),
    soundEnabled = soundEnabled,
    vibrationEnabled = vibrationEnabled,
    enabled = enabled
)

/**
 * As with KeywordRule, createdAt defaults to the conversion time; an update passes the stored one.
 */
fun WatchRule.toEntity(createdAt: Long = System.currentTimeMillis()) = WatchRuleEntity(
    id = id,
    appPackage = appPackage,
    scope = scope.name,
    groupName = groupName,
    personName = personName,
    alertMode = alertMode.name,
    soundEnabled = soundEnabled,
    vibrationEnabled = vibrationEnabled,
    enabled = enabled,
    createdAt = createdAt
)

// ---- Message ----
fun reliabilityOf(s: String?) = when (s) {
    "CONFIRMED" -> Reliability.CONFIRMED
    "PROBABLE" -> Reliability.PROBABLE
    else -> Reliability.UNKNOWN
}

/**
 * rawId, categories, the alert and dedup fields and the status flags stay in the entity;
 * CapturedMessage receives none of them.
 */
fun MessageEntity.toCore() = CapturedMessage(
    id = id,
    sourcePackage = sourcePackage,
    sourceAppName = sourceAppName,
    notificationKey = notificationKey,
    notificationId = notificationId,
    tag = tag,
    deviceReceivedAt = deviceReceivedAt,
    postTime = postTime,
    messageTime = messageTime,
    conversationName = conversationName,
    senderName = senderName,
    senderId = senderId,
    rawText = rawText,
    body = body,
    reliability = reliabilityOf(reliability),
    parserVersion = parserVersion
)

// rawId 写入关联的原始事件 id；其余字段取默认值
fun CapturedMessage.toEntity(rawId: Long?) = MessageEntity(
    rawId = rawId,
    sourcePackage = sourcePackage,
    sourceAppName = sourceAppName,
    notificationKey = notificationKey,
    notificationId = notificationId,
    tag = tag,
    deviceReceivedAt = deviceReceivedAt,
    postTime = postTime,
    messageTime = messageTime,
    conversationName = conversationName,
    senderName = senderName,
    senderId = senderId,
    rawText = rawText,
    body = body,
    reliability = reliability.name,
    parserVersion = parserVersion,
    categories = null,
    alertedAt = null,
    alertMode = null,
    matchReasons = null,
    dedupReason = null
)

/**
 * The row id is dropped; to write back to the same row, pass it to toEntity(id).
 */
fun ContentDedupStateEntity.toCoreState() = ContentDedupState(
    ruleId = ruleId,
    normalizedBody = normalizedBody,
    firstReceivedAt = firstReceivedAt,
    lastReceivedAt = lastReceivedAt,
    count = count,
    lastAlertAt = lastAlertAt
)

// id 默认为 0，由数据库自增分配。
fun ContentDedupState.toEntity(id: Long = 0) = ContentDedupStateEntity(
    id = id,
    ruleId = ruleId,
    normalizedBody = normalizedBody,
    firstReceivedAt = firstReceivedAt,
    lastReceivedAt = lastReceivedAt,
    count = count,
    lastAlertAt = lastAlertAt
)
