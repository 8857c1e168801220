/*
 * Lists the keyword alert rules and provides the form that creates or edits one. The list screen
 * watches the view model's rule flow and turns each stored rule's JSON lists and mode strings into
 * readable lines, with a confirm dialog before deleting. The edit screen keeps every form field in
 * local Compose state and fills it once from the stored rule when editing. On save it builds a
 * KeywordRuleEntity and hands it to the same view model from a coroutine. The two screens share
 * the interval presets and the intervalLabel formatter, so a chip's text matches the line shown in
 * the list.
 */
package com.elnerix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnerix.app.Brand
import com.elnerix.app.storage.JsonLists
import com.elnerix.app.storage.KeywordRuleEntity
import com.elnerix.app.storage.alertModeOf
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.MatchMode
import com.elnerix.core.parse.TextNormalizer
import kotlinx.coroutines.launch

/** 关键词提醒规则列表。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeywordRulesScreen(onAdd: () -> Unit, onEdit: (Long) -> Unit) {
    // The default viewModel() call is scoped to the current owner, so the list and edit screens
    // share one instance only when they sit under the same owner.
    val vm: RuleListViewModel = viewModel()
    // The state comes from a lifecycle-aware collection, so the list redraws whenever the stored
    // rules change, including right after a delete.
    val rules by vm.keywordRules.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Holds the rule picked for deletion. The confirm dialog below is shown only while this is
    // non-null, and every dialog button resets it to null.
    var pendingDelete by remember { mutableStateOf<KeywordRuleEntity?>(null) }

    Scaffold(topBar = { TopAppBar(title = { Text("关键词提醒") }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Shows two counts from the same list: every rule, and only those whose enabled flag
            // is set.
            Text(
                "已设置 ${rules.size} 条，开启 ${rules.count { it.enabled }} 条",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("+ 添加一条关键词提醒") }
            Spacer(Modifier.height(12.dp))
            // The empty hint sits below the add button, and the loop that follows draws nothing in
            // this case.
            if (rules.isEmpty()) {
                Text("还没设置关键词，点这里添加。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            for (r in rules) {
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // The keyword JSON is decoded again on every recomposition of the card. The
                    // decoded list is only displayed here and never written back.
                    val keywords = JsonLists.decode(r.keywordsJson)
                    val appName = appLabelOf(context, r.appPackage)
                    // Only non-empty include or exclude lists add a part, so a rule with neither
                    // shows no scope line at all.
                    val scopeParts = buildList {
                        val inc = JsonLists.decode(r.scopeIncludeJson)
                        if (inc.isNotEmpty()) add("包含：" + inc.joinToString("、"))
                        val exc = JsonLists.decode(r.scopeExcludeJson)
                        if (exc.isNotEmpty()) add("排除：" + exc.joinToString("、"))
                    }
                    val modeLine = buildString {
                        // The when expression has no else branch, so each AlertMode value needs
                        // its own label here.
                        val am = alertModeOf(r.alertMode)
                        append(
                            when (am) {
                                AlertMode.STRONG -> "强提醒"
                                AlertMode.NORMAL -> "普通提醒"
                                AlertMode.SAVE_ONLY -> "仅保存"
                            },
                        )
                        // The repeat note is added only when alerts actually fire and the interval
                        // is positive. For example, NORMAL with 120 minutes gives "普通提醒 · 同一条 2 小时
                        // 内不重复提醒".
                        if (am != AlertMode.SAVE_ONLY && r.repeatIntervalMinutes > 0) {
                            append(" · 同一条 ").append(intervalLabel(r.repeatIntervalMinutes)).append(" 内不重复提醒")
                        }
                    }
                    Column(Modifier.padding(12.dp)) {
                        // A disabled rule stays in the list with a suffix after the app name,
                        // rather than being hidden.
                        Text(if (r.enabled) appName else "$appName（已停用）", style = MaterialTheme.typography.titleSmall)
                        Text("条件：" + keywords.joinToString("、"))
                        // The stored match mode is compared with the enum's name string. Any other
                        // value, including a malformed one, is shown as the "any one" mode.
                        val mode = if (r.matchMode == MatchMode.ALL.name) "全部命中（到期计划 / 验证码等）" else "任意一个即可"
                        Text("命中方式：$mode", style = MaterialTheme.typography.bodySmall)
                        if (scopeParts.isNotEmpty()) {
                            Text(scopeParts.joinToString("；"), style = MaterialTheme.typography.bodySmall)
                        }
                        Text(modeLine, style = MaterialTheme.typography.bodySmall)
                        Text(
                            "声音：" + (if (r.soundEnabled) "开" else "关") + " · 震动：" + (if (r.vibrationEnabled) "开" else "关"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row {
                            // Only the rule id goes to the caller, and the edit screen reloads the
                            // rule from that id.
                            TextButton(onClick = { onEdit(r.id) }) { Text("编辑") }
                            // Deletion does not start here. It only arms the confirm dialog.
                            TextButton(onClick = { pendingDelete = r }) { Text("删除") }
                            // The switch shows the stored flag; it moves once toggleKeyword's
                            // update comes back in the list.
                            Switch(checked = r.enabled, onCheckedChange = { on -> vm.toggleKeyword(r.id, on) })
                        }
                    }
                }
            }
        }
    }

    // The rule is captured when the dialog is composed, so the confirm action deletes exactly the
    // row that was tapped. The field is cleared after the delete call.
    pendingDelete?.let { r ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = { TextButton(onClick = { vm.deleteKeyword(r.id); pendingDelete = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除这条关键词提醒？") },
            text = {
                Text(
                    Brand.text(
                        "${appLabelOf(context, r.appPackage)} · " +
                            JsonLists.decode(r.keywordsJson).joinToString("、") +
                            "。删除后不影响消息历史和小猫的其他任务。",
                    ),
                )
            },
        )
    }
}

/**
 * Preset repeat intervals in minutes, from 10 up to 1440 (24 hours). They are offered as chips in
 * the edit form.
 */
private val INTERVAL_PRESETS = listOf(10, 30, 60, 120, 240, 360, 720, 1440)

/**
 * Whole hours of 60 minutes or more are shown as hours, and everything else as minutes. For
 * example, 30 gives "30 分钟", 120 gives "2 小时" and 90 gives "90 分钟".
 */
private fun intervalLabel(min: Int): String = when {
    min < 60 -> "$min 分钟"
    min % 60 == 0 -> "${min / 60} 小时"
    else -> "$min 分钟"
}

/** 新建/编辑一条关键词提醒。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeywordRuleEditScreen(id: Long, onDone: () -> Unit) {
    val vm: RuleListViewModel = viewModel()
    val context = LocalContext.current
    // The coroutine scope is tied to this composable, so a save still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()

    var appPackage by remember { mutableStateOf("") }
    var appLabel by remember { mutableStateOf("") }
    var keywordsText by remember { mutableStateOf("") }
    var matchMode by remember { mutableStateOf(MatchMode.ANY) }
    var scopeIncludeText by remember { mutableStateOf("") }
    var scopeExcludeText by remember { mutableStateOf("") }
    var alertMode by remember { mutableStateOf(AlertMode.NORMAL) }
    var sound by remember { mutableStateOf(false) }
    var vibration by remember { mutableStateOf(false) }
    // The default of 360 minutes is one of the presets, so a new rule starts with the six-hour
    // chip selected. A loaded interval that is not a preset selects no chip but is still saved
    // unchanged.
    var interval by remember { mutableStateOf(360) }
    var showPicker by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The loaded rule, whose enabled flag and creation time an edit keeps.
    var stored by remember { mutableStateOf<KeywordRuleEntity?>(null) }

    // Keyed on id, so the load runs once per rule and runs again only if the id changes. A new
    // rule (id 0 or less) keeps the defaults above. If no rule is found for the id, the fields
    // also stay at their defaults.
    LaunchedEffect(id) {
        if (id > 0) {
            vm.keywordById(id)?.let { e ->
                stored = e
                appPackage = e.appPackage
                appLabel = appLabelOf(context, e.appPackage)
                // Lists are joined back with the full-width comma, which the field label lists
                // among the accepted separators. This lets splitKeywords split them again on save.
                keywordsText = JsonLists.decode(e.keywordsJson).joinToString("，")
                // Only the exact string "ALL" selects ALL. Any other stored value falls back to
                // ANY.
                matchMode = if (e.matchMode == "ALL") MatchMode.ALL else MatchMode.ANY
                scopeIncludeText = JsonLists.decode(e.scopeIncludeJson).joinToString("，")
                scopeExcludeText = JsonLists.decode(e.scopeExcludeJson).joinToString("，")
                alertMode = alertModeOf(e.alertMode)
                sound = e.soundEnabled
                vibration = e.vibrationEnabled
                interval = e.repeatIntervalMinutes
            }
        }
    }

    // Picking an app sets the package and its display label together, then closes the dialog.
    if (showPicker) {
        AppPickerDialog(
            context = context,
            onPick = { app -> appPackage = app.packageName; appLabel = app.label; showPicker = false },
            onDismiss = { showPicker = false },
        )
    }

    // 关键词输入的即时预览，保存时也用这份拆分结果。
    val previewKeywords = TextNormalizer.splitKeywords(keywordsText)

    Scaffold(topBar = { TopAppBar(title = { Text(if (id > 0) "编辑关键词提醒" else "添加关键词提醒") }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // 来源应用首选
            Button(
                onClick = { showPicker = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF3D3946),
                    contentColor = Color.White,
                ),
            ) {
                // An empty label means no app has been chosen yet, since the label is only set by
                // loading or by picking.
                Text(if (appLabel.isEmpty()) "选择来源应用（必填）" else "来源应用：$appLabel    点此更换")
            }
            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = keywordsText,
                onValueChange = { keywordsText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("关键词（用逗号、顿号或换行分隔）") },
                minLines = 2,
                shape = RoundedCornerShape(16.dp),
            )
            // The preview line appears only once splitting yields at least one word, so input made
            // only of separators shows nothing.
            if (previewKeywords.isNotEmpty()) {
                Text(
                    "将匹配 ${previewKeywords.size} 个词：${previewKeywords.joinToString("、")}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(12.dp))

            Text("匹配方式", style = MaterialTheme.typography.titleSmall)
            Row {
                FilterChip(matchMode == MatchMode.ANY, { matchMode = MatchMode.ANY }, label = { Text("任意一个即可") })
                Spacer(Modifier.weight(1f))
                FilterChip(matchMode == MatchMode.ALL, { matchMode = MatchMode.ALL }, label = { Text("全部命中（到期计划/验证码）") })
            }
            Spacer(Modifier.height(12.dp))

            OutlinedTextField(
                value = scopeIncludeText, onValueChange = { scopeIncludeText = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("额外必须包含（可选，逗号分隔）") },
                shape = RoundedCornerShape(16.dp),
            )
            OutlinedTextField(
                value = scopeExcludeText, onValueChange = { scopeExcludeText = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("排除词（可选，逗号分隔）") },
                shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.height(12.dp))

            Text("提醒方式", style = MaterialTheme.typography.titleSmall)
            Row {
                FilterChip(alertMode == AlertMode.STRONG, { alertMode = AlertMode.STRONG }, label = { Text("强提醒") })
                Spacer(Modifier.weight(1f))
                FilterChip(alertMode == AlertMode.NORMAL, { alertMode = AlertMode.NORMAL }, label = { Text("普通提醒") })
                Spacer(Modifier.weight(1f))
                FilterChip(alertMode == AlertMode.SAVE_ONLY, { alertMode = AlertMode.SAVE_ONLY }, label = { Text("仅保存不提醒") })
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("声音"); Spacer(Modifier.weight(1f))
                // Disabling the switch under SAVE_ONLY keeps its value in state, but the save step
                // stores false in that mode.
                Switch(sound, { sound = it }, enabled = alertMode != AlertMode.SAVE_ONLY)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("震动"); Spacer(Modifier.weight(1f))
                Switch(vibration, { vibration = it }, enabled = alertMode != AlertMode.SAVE_ONLY)
            }
            Spacer(Modifier.height(12.dp))

            Text("重复提醒间隔（同一条内容多久后再提醒）", style = MaterialTheme.typography.titleSmall)
            // The chip row scrolls sideways because eight presets plus their spacers can be wider
            // than the screen.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                INTERVAL_PRESETS.forEach { p ->
                    FilterChip(interval == p, { interval = p }, label = { Text(intervalLabel(p)) })
                    Spacer(Modifier.width(8.dp))
                }
            }

            Spacer(Modifier.height(20.dp))
            // The last validation or save error appears just above the save button. It stays until
            // it is replaced by a later error.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium); Spacer(Modifier.height(8.dp)) }
            // App selection is checked before keywords, so only the first missing item is
            // reported. Validation runs before the coroutine starts, so invalid input never
            // reaches the view model.
            Button(
                onClick = {
                    if (appPackage.isBlank()) { error = "请先选择来源应用"; return@Button }
                    if (previewKeywords.isEmpty()) { error = "请至少输入一个关键词"; return@Button }
                    val entity = KeywordRuleEntity(
                        id = if (id > 0) id else 0,
                        appPackage = appPackage,
                        keywordsJson = JsonLists.encode(previewKeywords),
                        matchMode = matchMode.name,
                        scopeIncludeJson = TextNormalizer.splitKeywords(scopeIncludeText).ifEmpty { null }?.let { JsonLists.encode(it) },
                        scopeExcludeJson = TextNormalizer.splitKeywords(scopeExcludeText).ifEmpty { null }?.let { JsonLists.encode(it) },
                        alertMode = alertMode.name,
                        soundEnabled = sound && alertMode != AlertMode.SAVE_ONLY,
                        vibrationEnabled = vibration && alertMode != AlertMode.SAVE_ONLY,
                        repeatIntervalMinutes = interval,
                        enabled = stored?.enabled ?: true,
                        createdAt = stored?.createdAt ?: System.currentTimeMillis(),
                    )
                    scope.launch {
                        // Setting saving disables the button, so a second tap cannot start a
                        // second save while one is running. The flag is reset after both success
                        // and failure.
                        saving = true
                        // Any exception from the save is caught and its message is shown. onDone
                        // is called only when the save returns normally.
                        runCatching { vm.saveKeyword(entity) }
                            .onSuccess { onDone() }
                            .onFailure { error = it.message }
                        saving = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
            ) { Text(if (saving) "保存中…" else "保存这条关键词提醒") }
        }
    }
}
