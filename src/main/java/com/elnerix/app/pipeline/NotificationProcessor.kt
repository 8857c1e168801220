/*
 * Captures notifications into a persistent journal, then turns them into stored messages and
 * queued alerts on one worker coroutine. submit writes the snapshot to the journal, keeps its tap
 * target in memory keyed by record id, and signals the conflated wake channel. The loop in start
 * drains the journal through process, which runs each fragment in its own transaction and deletes
 * the raw record last. processInternal and evaluateRules parse, classify and match keyword and
 * watch rules against content-dedup state, then save the message and queue a PendingAlert.
 * deliverAlerts later sends due alerts as a system notification and floating cards, storing each
 * half once it succeeds so that a retry does not repeat it.
 */
package com.elnerix.app.pipeline

import android.app.PendingIntent
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import androidx.room.withTransaction
import com.elnerix.app.CategoryCatalog
import com.elnerix.app.alerts.AlertCoordinator
import com.elnerix.app.capture.CaptureJournal
import com.elnerix.app.capture.NotificationAdapter
import com.elnerix.app.capture.NotificationSnapshot
import com.elnerix.app.di.ContentIntentRegistry
import com.elnerix.app.diagnostics.Diagnostics
import com.elnerix.app.sharing.ShareRepository
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.storage.PendingAlert
import com.elnerix.app.storage.PendingCardPolicy
import com.elnerix.app.storage.linkMaterial
import com.elnerix.app.storage.toCore
import com.elnerix.app.storage.toCoreState
import com.elnerix.app.storage.toEntity
import com.elnerix.app.ui.RunningState
import com.elnerix.app.ui.card.FloatingCardWindow
import com.elnerix.core.category.CategoryClassifier
import com.elnerix.core.dedup.ContentDedup
import com.elnerix.core.model.AlertDecision
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.CapturedMessage
import com.elnerix.core.model.EvalOutcome
import com.elnerix.core.model.RuleType
import com.elnerix.core.parse.TextNormalizer
import com.elnerix.core.rules.DecisionEngine
import com.elnerix.core.rules.KeywordMatcher
import com.elnerix.core.rules.MatchedRule
import com.elnerix.core.rules.WatchMatcher
import com.elnerix.core.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 后台处理管线：持久入队 + 处理。
 * 原始通知记录入队时先持久化，处理完成后才删除。
 * 处理顺序：解析 → 分类 → 规则评估 → 消息落库 → 内容去重状态更新 → 提醒入队。
 * 待投递的提醒失败时保留并按退避时间重试。
 */
class NotificationProcessor(
    private val context: Context,
    internal val db: AppDatabase,
    private val diagnostics: Diagnostics,
    internal val clock: Clock,
    private val alertCoordinator: AlertCoordinator,
    private val floatingCard: FloatingCardWindow,
    private val contentIntents: ContentIntentRegistry,
    private val shareRepository: ShareRepository,
    /** Submits the system notification; returns whether it was accepted. */
    private val submitAlert: (CapturedMessage, AlertDecision) -> Boolean = AlertReference(alertCoordinator),
    /** Shows the floating cards; returns whether they were shown. */
    private val presentCards: suspend (List<MessageEntity>) -> Boolean = ShowConfirmedReference(floatingCard),
    /** Whether the overlay permission is granted. */
    private val overlayAllowed: () -> Boolean = { Settings.canDrawOverlays(context) },
    /** Hook invoked inside the final acknowledgement transaction. */
    internal val beforeCommit: suspend (Long) -> Unit = LongNoOp(),
) {
    // Conflated, so several trySend calls made before the worker resumes collapse into one pending
    // signal, and trySend never suspends.
    internal val wake = Channel<Unit>(Channel.CONFLATED)
    private val journal = CaptureJournal(db)

    /** Raw record id → tap target; in memory only. */
    private val pendingIntents = PendingIntentCache()

    /** Persists the snapshot and wakes the worker; system and own notifications are ignored. */
    fun submit(snapshot: NotificationSnapshot) {
        val pkg = snapshot.packageName
        // Checked before anything is written, so filtered notifications never reach the journal.
        if (pkg in SYSTEM_PACKAGES || pkg == context.packageName) {
            return
        }
        val t0 = SystemClock.elapsedRealtime()
        // The journal row is written before the wake signal, so the worker finds the row when it
        // runs.
        val rawId = journal.append(snapshot)
        // Guarded because the worker removes entries from its own coroutine. Snapshots without a
        // content intent leave no entry.
        synchronized(pendingIntents) { snapshot.contentIntent?.let { pendingIntents[rawId] = it } }
        wake.trySend(Unit)
        val elapsed = SystemClock.elapsedRealtime() - t0
        // Only times above 100 ms are reported, and by then the record has already been saved.
        if (elapsed > 100) diagnostics.record("CAPTURE_SLOW", "持久入队耗时${elapsed}ms；记录已保存")
    }

    fun start(scope: CoroutineScope) {
        scope.launch {
            // Alerts still queued from before a restart are tried before any new record is
            // processed.
            deliverAlerts()
            // Records left from before a restart are drained at once as well.
            wake.trySend(Unit)
            val awaitWake = WakeAwaiter(this@NotificationProcessor)
            while (true) {
                // The worker also wakes at the earliest alert or record retry. Alerts of deleted
                // messages are dropped first, so their past retryAt does not end every wait at
                // once.
                db.reliabilityDao().removeDiscardedAlerts()
                // If both queries return null, nothing is scheduled and the worker waits only for
                // a submit signal. Example: an alert due at now+4000 and a record due at now+9000
                // give a wait of at most 4000 ms. A time already past gives 0, which skips the
                // wait.
                val next = listOfNotNull(db.reliabilityDao().nextAlertAt(), db.rawNotificationDao().nextReadyAt()).minOrNull()
                if (next == null) awaitWake() else withTimeoutOrNull((next - clock.millis()).coerceAtLeast(0)) { awaitWake() }
                while (true) {
                    // Loops until the journal returns no entry, so one wake drains the whole
                    // backlog.
                    val entry = journal.unprocessed() ?: break
                    try {
                        process(entry.snapshot, entry.rawId)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A record that fails stays in the journal and is retried with backoff.
                        db.rawNotificationDao().retry(entry.rawId, clock.millis() + retryDelay(entry.attempts))
                        diagnostics.recordSync("PROCESS_RETRY", "处理失败保留待办 rawId=${entry.rawId}: ${error.javaClass.simpleName}")
                    }
                    // Alerts queued by the record just processed are delivered before the next
                    // record is taken.
                    deliverAlerts()
                }
                // Also runs when the wait ended by timeout with no records, which is how alert
                // retries get their turn.
                deliverAlerts()
            }
        }
    }

    private suspend fun process(snapshot: NotificationSnapshot, rawId: Long) {
        // The label is resolved once per record and shared by all of its fragments.
        val appName = labelOf(snapshot.packageName)
        // Messages already saved under this rawId, minus those that have a message receipt, are
        // passed to every fragment's block.
        val legacy = db.messageDao().byRawId(rawId)
            .filterNot { db.reliabilityDao().hasMessageReceipt(it.id) }
        NotificationAdapter.individualMessages(snapshot).forEach { fragment ->
            db.withTransaction { ProcessBlock(fragment, appName, this, legacy, rawId)() }
        }
        // The raw record is deleted only after all fragments are committed, so a crash before this
        // point replays it. The tap target saved by submit goes to the registry for each message.
        val intent = synchronized(pendingIntents) { pendingIntents.remove(rawId) }
        // Every message saved under this record gets the same tap target. The target is null when
        // submit stored none or the entry is gone.
        db.messageDao().byRawId(rawId).forEach { contentIntents.put(it.id, intent) }
        db.rawNotificationDao().deleteById(rawId)
    }

    /** Delivers queued alerts that are due; returns whether any were found. */
    private suspend fun deliverAlerts(): Boolean {
        // At most 32 alerts due now are handled per call. The rest wait for a later call.
        val alerts = db.reliabilityDao().alertsReady(clock.millis(), limit = 32)
        alerts.forEach { pending ->
            try {
                val entity = db.messageDao().byId(pending.messageId)
                // An alert is acknowledged instead of sent when its message is gone, read,
                // archived or dismissed from the card, or when capture is paused.
                if (entity == null || entity.isRead || entity.isArchived || entity.isCardDismissed || RunningState.paused.value) {
                    db.reliabilityDao().acknowledgeAlert(pending.messageId)
                    return@forEach
                }
                // Built from the stored queue row, with an empty rule list and true as the third
                // argument.
                val decision = AlertDecision(
                    emptyList(),
                    AlertMode.valueOf(pending.mode),
                    true,
                    pending.sound,
                    pending.vibration,
                )
                diagnostics.recordSync("ALERT_REQUEST", "提醒请求: msgId=${entity.id} mode=${pending.mode} sound=${pending.sound} vib=${pending.vibration}")

                // A stored systemSubmitted flag skips a second submission on retry. Only a newly
                // accepted submission is written back.
                val notified = pending.systemSubmitted || submitAlert(entity.toCore(), decision)
                if (notified && !pending.systemSubmitted) db.reliabilityDao().systemSubmitted(entity.id)
                val overlayReady = overlayAllowed()
                // The message is marked alerted as soon as either channel is possible.
                if (notified || overlayReady) db.messageDao().markAlertedAndTrim(entity.id, clock.millis())
                // The cards show the most recent unread messages, up to MAX_PENDING and not only
                // this one. They are tried only when the overlay is allowed.
                val cardShown = pending.cardDelivered ||
                    (overlayReady && presentCards(db.messageDao().recentUnread(limit = PendingCardPolicy.MAX_PENDING)))
                if (cardShown && !pending.cardDelivered) {
                    db.reliabilityDao().cardDelivered(entity.id)
                    RunningState.lastMatchedAlertAt.value = clock.millis()
                }
                // The alert is complete only when the notification went out and either the overlay
                // is unavailable or a card was shown. Example: notified, overlay granted,
                // presentCards false leads to retryAlert. The next try skips resubmission because
                // systemSubmitted is stored.
                if (notified && (!overlayReady || cardShown)) {
                    db.withTransaction {
                        // Runs inside the same transaction, so an exception here rolls the
                        // acknowledgement back and the catch below schedules a retry.
                        beforeCommit(entity.id)
                        DeliverAlertsBlock(pending, this, entity)()
                    }
                } else {
                    db.reliabilityDao().retryAlert(entity.id, clock.millis() + retryDelay(pending.attempts))
                }

                RunningState.lastAlertResult.value =
                    "消息${entity.id}：通知提交=$notified，卡片展示=$cardShown"
                diagnostics.recordSync("ALERT_RESULT", "msgId=${entity.id} systemSubmitted=$notified cardShown=$cardShown")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Uses pending.messageId because the failure may have happened before the entity
                // was loaded.
                db.reliabilityDao().retryAlert(pending.messageId, clock.millis() + retryDelay(pending.attempts))
                diagnostics.recordSync("ALERT_RETRY", "提醒失败保留待办 msgId=${pending.messageId}: ${error.javaClass.simpleName}")
            }
        }
        return alerts.isNotEmpty()
    }

    private fun retryDelay(attempts: Int): Long =
        (1_000L shl attempts.coerceIn(0, 8)).coerceAtMost(5 * 60_000L)

    /**
     * 处理单条通知，结果写入数据库。
     * 返回保存的消息 ID；被过滤、无法解析或被丢弃时返回 null。
     */
    internal suspend fun processInternal(
        snapshot: NotificationSnapshot,
        appName: String,
        rawId: Long,
    ): Long? {
        // 1) 硬过滤：系统/SystemUI/本应用通知不进入任何模块
        if (snapshot.packageName in SYSTEM_PACKAGES || snapshot.packageName == context.packageName) {
            // Same filter as submit, applied again for callers of this method.
            diagnostics.recordSync("FILTER", "系统内部或本应用自身通知，不进入业务消息: ${snapshot.packageName}")
            return null
        }
        val parsed = NotificationAdapter.parse(snapshot, appName)
        if (parsed == null) {
            diagnostics.recordSync("PARSE", "无法解析或空通知: ${snapshot.packageName}")
            return null
        }
        // 2) 分类
        val categoryDefs = CategoryCatalog(context).definitions()
        val categories = CategoryClassifier.classify(parsed.message.body, categoryDefs)

        // 3) 规则评估（关键词/盯着规则）
        val evaluation = evaluateRules(parsed.message)
        // 4) 不命中且未分类：直接丢弃，不保存
        if (evaluation.outcome == EvalOutcome.NO_MATCH && categories.isEmpty()) {
            diagnostics.recordSync("DISCARD", "未命中且未分类，不保存业务消息: ${snapshot.packageName}")
            return null
        }

        // 5) 消息落库，带分类、命中原因和首条去重状态摘要；有分类时关联素材
        val primaryDedup = evaluation.dedupUpdates.firstOrNull()?.state
        // Categories and match reasons become null rather than empty strings. alertMode is set
        // only when an alert is decided. The dedup columns copy only the first keyword rule's
        // updated state.
        val entity = parsed.message.toEntity(rawId).copy(
            categories = categories.takeIf { it.isNotEmpty() }?.joinToString(","),
            alertMode = if (evaluation.decision.shouldAlert) evaluation.decision.alertMode.name else null,
            matchReasons =
                evaluation.matchReasonLines.joinToString("；").takeIf { it.isNotBlank() },
            dedupSuppressed = evaluation.dedupSuppressed,
            dedupReason = if (evaluation.dedupSuppressed) "关键词内容去重抑制" else null,
            dedupFirstAt = primaryDedup?.firstReceivedAt,
            dedupLastAt = primaryDedup?.lastReceivedAt,
            dedupCount = primaryDedup?.count,
            dedupLastAlertAt = primaryDedup?.lastAlertAt,
        )
        val messageId = db.messageDao().insert(entity)
        // linkMaterial runs only for messages that have categories.
        if (categories.isNotEmpty()) db.linkMaterial(messageId)
        shareRepository.onMessageCaptured(parsed.message)

        // 6) 去重状态持久化（insert-or-update）；未暂停时已提醒的规则标记为已提醒
        val dedupRuleEntityIds = LinkedHashMap<Long, Long>() // ruleId → contentDedup 行 id
        evaluation.dedupUpdates.forEach { update ->
            val state = if (update.state.ruleId in evaluation.alertedKeywordRuleIds && !RunningState.paused.value)
                ContentDedup.markAlerted(update.state, clock.millis()) else update.state
            // evaluateRules gives 0 when no row existed for this rule and body hash. A new row is
            // then inserted and its generated id kept.
            val entityId = if (update.entityId == 0L) {
                db.contentDedupDao().insert(state.toEntity(0L))
            } else {
                db.contentDedupDao().update(state.toEntity(update.entityId))
                update.entityId
            }
            // Records which dedup row each rule ended up in, for use in the alert's
            // keywordStateIds.
            dedupRuleEntityIds[update.state.ruleId] = entityId
        }

        // 7) 需提醒且未暂停时入队待投递提醒，否则记录诊断
        if (evaluation.decision.shouldAlert && !RunningState.paused.value) {
            // Turns rule ids into dedup row ids. Every alerted keyword rule has an update, so each
            // one maps to a row. Example: rules 5 and 9 alerting with rows 12 and 40 give "12,40".
            val ruleIds = evaluation.alertedKeywordRuleIds.mapNotNull { dedupRuleEntityIds[it] }.joinToString(",")
            db.reliabilityDao().queueAlert(
                PendingAlert(
                    messageId = messageId,
                    mode = evaluation.decision.alertMode.name,
                    sound = evaluation.decision.sound,
                    vibration = evaluation.decision.vibration,
                    keywordStateIds = ruleIds,
                ),
            )
        } else {
            // Logged when no alert is decided, or when one is decided while paused.
            diagnostics.recordSync("NO_ALERT", "msgId=$messageId outcome=${evaluation.outcome} paused=${RunningState.paused.value}")
        }
        return messageId
    }

    /**
     * 按启用的关键词规则（含内容去重）和盯着规则评估消息。
     * 关键词命中但被去重抑制时仍记录原因，并返回更新后的去重状态。
     */
    internal suspend fun evaluateRules(msg: CapturedMessage): RuleEvaluation {
        // Only active rules are loaded, and they are loaded once per message.
        val keywordRules = db.keywordRuleDao().active().map { it.toCore() }
        val watchRules = db.watchRuleDao().active().map { it.toCore() }
        val now = clock.millis()
        val matched = mutableListOf<MatchedRule>()
        val reasons = mutableListOf<String>()
        val dedupUpdates = mutableListOf<DedupUpdate>()
        val alertedDedupRuleIds = mutableSetOf<Long>()
        var suppressed = false

        keywordRules.forEach { rule ->
            val result = KeywordMatcher.match(rule, msg)
            if (!result.matched) return@forEach
            // The hash depends only on the body. The lookup uses both rule id and hash, so each
            // rule keeps its own dedup state for the same text.
            val normalizedHash = TextNormalizer.forDedup(msg.body)
            val existing = db.contentDedupDao().find(rule.id, normalizedHash)
            val outcome = ContentDedup.evaluate(rule, msg.body, existing?.toCoreState(), now)
            // Every matching keyword rule yields an update, whether it alerts or not. The id is 0
            // when no row exists yet.
            dedupUpdates += DedupUpdate(existing?.id ?: 0L, outcome.newState)
            val reason = "关键词规则#${rule.id}命中: ${result.hitKeywords.joinToString()}"
            if (outcome.shouldAlert) {
                matched += MatchedRule(
                    ruleId = rule.id,
                    ruleType = RuleType.KEYWORD,
                    alertMode = rule.alertMode,
                    soundEnabled = rule.soundEnabled,
                    vibrationEnabled = rule.vibrationEnabled,
                    reason = reason,
                )
                alertedDedupRuleIds += rule.id
                reasons += reason
            } else {
                // A suppressed hit still adds a reason but no MatchedRule, so it cannot cause an
                // alert on its own.
                suppressed = true
                reasons += "$reason（内容去重抑制：间隔未到）"
            }
        }

        // Watch rules skip dedup, so every watch match feeds the decision.
        watchRules.forEach { rule ->
            val result = WatchMatcher.match(rule, msg)
            if (result.matched) {
                val reason = "盯着规则#${rule.id}命中: ${result.reason}"
                matched += MatchedRule(
                    ruleId = rule.id,
                    ruleType = RuleType.WATCH,
                    alertMode = rule.alertMode,
                    soundEnabled = rule.soundEnabled,
                    vibrationEnabled = rule.vibrationEnabled,
                    reason = reason,
                )
                reasons += reason
            }
        }

        val decision = DecisionEngine.decide(matched)
        // The outcome is chosen from three flags: whether to alert, whether any keyword hit was
        // suppressed, and whether any reason was recorded.
        val outcome = DecisionEngine.outcome(decision.shouldAlert, suppressed, reasons.isNotEmpty())
        return RuleEvaluation(decision, reasons, suppressed, dedupUpdates, alertedDedupRuleIds, outcome)
    }

    // Any lookup failure, such as a package that is not installed, falls back to the package name
    // as the label.
    private fun labelOf(pkg: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) {
        pkg
    }

    companion object {
        /**
         * Compared by exact name, so other packages under these prefixes are not filtered.
         */
        private val SYSTEM_PACKAGES = setOf("android", "com.android.systemui", "com.android.shell")
    }
}
