/*
 * Compose screens for listing, switching, deleting and editing watch rules. Each rule ties a
 * source app package to a scope (the whole app, a group, a person, or a person in a group) and to
 * an alert mode. The list screen collects the view model's watchRules and reflects each stored
 * rule's enabled flag, and a delete goes through a confirmation dialog driven by pendingDelete.
 * The edit screen keeps every field in remembered local state, fills it once from the stored rule
 * when id is positive, validates on save, then builds a WatchRuleEntity and saves it in a
 * coroutine. watchScopeSummary turns a scope and its names into the one-line text that both
 * screens show.
 */
package com.elnerix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnerix.app.Brand
import com.elnerix.app.storage.WatchRuleEntity
import com.elnerix.app.storage.alertModeOf
import com.elnerix.app.storage.watchScopeOf
import com.elnerix.core.model.AlertMode
import com.elnerix.core.model.WatchScope
import kotlinx.coroutines.launch

/**
 * Builds a phrase for each scope and fills in only the names that scope uses, so APP_ALL ignores
 * both names and GROUP ignores the person. A null name prints as the placeholder "未填": for
 * example, PERSON_IN_GROUP with group "A" and a null person names group A and shows the
 * placeholder for the person.
 */
fun watchScopeSummary(scope: WatchScope, group: String?, person: String?): String = when (scope) {
    WatchScope.APP_ALL -> "这个应用的全部通知"
    WatchScope.GROUP -> "盯着「${group ?: "未填"}」这个群"
    WatchScope.PERSON -> "盯着「${person ?: "未填"}」这个人"
    WatchScope.PERSON_IN_GROUP -> "盯着「${group ?: "未填"}」这个群里的「${person ?: "未填"}」"
}

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchRulesScreen(
    onAdd: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    // collectAsStateWithLifecycle is given no initial value, so watchRules must be a StateFlow,
    // and the list starts from its current value; collection stops while the lifecycle is below
    // STARTED.
    val vm: RuleListViewModel = viewModel()
    val rules by vm.watchRules.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // When this is non-null the delete dialog is shown; it holds the whole entity so the dialog
    // can name the rule's app and scope.
    var pendingDelete by remember { mutableStateOf<WatchRuleEntity?>(null) }

    Scaffold(topBar = { TopAppBar(title = { Text("盯应用") }) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Both counts come from the same list, for example 3 rules with 2 enabled gives "已设置 3
            // 条，开启 2 条".
            Text(
                text = "已设置 ${rules.size} 条，开启 ${rules.count { it.enabled }} 条",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            Button(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("新增一条盯应用") }
            Spacer(Modifier.height(12.dp))

            // The empty hint appears under the add button only when there are no rules; the loop
            // below then draws nothing.
            if (rules.isEmpty()) {
                Text("还没告诉我盯着谁，点这里添加。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // The cards sit in a scrolling Column rather than a lazy list, so every rule's card is
            // composed at once.
            rules.forEach { r ->
                Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Row(
                        modifier = Modifier.padding(12.dp).fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A weight of 1 gives the text column all the width left after the switch
                        // and the two buttons.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(appLabelOf(ctx, r.appPackage), style = MaterialTheme.typography.titleSmall)
                            // The scope is stored as a string and turned back into the enum here;
                            // the edit screen stores watchScope.name, so the two must match.
                            Text(
                                text = watchScopeSummary(watchScopeOf(r.scope), r.groupName, r.personName),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The switch shows r.enabled from the collected list. It changes only
                        // after toggleWatch updates the stored rule and the flow sends the new
                        // list.
                        Switch(
                            checked = r.enabled,
                            onCheckedChange = { on ->
                                vm.toggleWatch(r.id, on)
                            },
                        )
                        // Only the rule's id is passed to onEdit; the edit screen reloads the rule
                        // itself.
                        IconButton(onClick = { onEdit(r.id) }) { Text("编辑") }
                        // This only opens the confirmation dialog; nothing is removed until the
                        // user confirms.
                        IconButton(onClick = { pendingDelete = r }) { Text("删除") }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and shows whenever pendingDelete is set. Confirming
    // deletes by id and then closes it, while cancelling or dismissing only clears pendingDelete,
    // so the rule stays.
    pendingDelete?.let { r ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteWatch(r.id); pendingDelete = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text("删除这条盯应用?") },
            text = {
                val app = appLabelOf(ctx, r.appPackage)
                val summary = watchScopeSummary(watchScopeOf(r.scope), r.groupName, r.personName)
                Text(Brand.text("$app · $summary。删除后不影响消息历史和小猫的其他任务。"))
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchRuleEditScreen(
    id: Long,
    onDone: () -> Unit,
) {
    // This screen gets its view model on its own through viewModel(), the same way the list screen
    // does.
    val vm: RuleListViewModel = viewModel()
    val ctx = LocalContext.current
    // This scope is tied to the composition, so a save that is still running is cancelled if the
    // screen leaves the composition.
    val scope = rememberCoroutineScope()
    // These defaults describe a new rule: no app, the whole-app scope, normal alerts, and sound
    // and vibration off.
    var appPackage by remember { mutableStateOf("") }
    var appLabel by remember { mutableStateOf("") }
    var watchScope by remember { mutableStateOf(WatchScope.APP_ALL) }
    var groupName by remember { mutableStateOf("") }
    var personName by remember { mutableStateOf("") }
    var alertMode by remember { mutableStateOf(AlertMode.NORMAL) }
    var sound by remember { mutableStateOf(false) }
    var vibration by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The loaded rule, whose enabled flag and creation time an edit keeps.
    var stored by remember { mutableStateOf<WatchRuleEntity?>(null) }

    // The effect is keyed on id, so loading runs once per id. An id of zero or less means a new
    // rule and loads nothing. If watchById finds nothing, the fields keep their defaults and
    // stored stays null, so a save then writes enabled as true and a fresh creation time.
    LaunchedEffect(id) {
        if (id > 0) {
            vm.watchById(id)?.let { e ->
                stored = e
                appPackage = e.appPackage
                // The label is worked out again from the package, because only the package is
                // stored.
                appLabel = appLabelOf(ctx, e.appPackage)
                watchScope = watchScopeOf(e.scope)
                // Null names become empty strings for the text fields; the save step turns blank
                // text back into null.
                groupName = e.groupName ?: ""
                personName = e.personName ?: ""
                alertMode = alertModeOf(e.alertMode)
                sound = e.soundEnabled
                vibration = e.vibrationEnabled
            }
        }
    }

    // Picking an app sets the package and the label together and closes the picker; dismissing
    // leaves both as they were.
    if (showPicker) {
        AppPickerDialog(
            context = ctx,
            onPick = { picked -> appPackage = picked.packageName; appLabel = picked.label; showPicker = false },
            onDismiss = { showPicker = false },
        )
    }

    // The title depends only on whether id is positive, not on whether a rule was found.
    Scaffold(topBar = { TopAppBar(title = { Text(if (id > 0) "盯应用" else "新增盯应用") }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Button(
                onClick = { showPicker = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF3D3946), contentColor = Color.White),
            ) {
                // The button shows the picked app's label, or a prompt while none is chosen.
                Text(if (appLabel.isBlank()) "选择来源应用" else "来源：$appLabel")
            }

            Spacer(Modifier.height(12.dp))
            Text("盯着范围", style = MaterialTheme.typography.titleSmall)
            // The four chips act as a single choice, because each one sets watchScope and is
            // selected only when it matches.
            Column {
                FilterChip(
                    selected = watchScope == WatchScope.APP_ALL,
                    onClick = { watchScope = WatchScope.APP_ALL },
                    label = { Text("这个应用的全部通知") },
                )
                Spacer(Modifier.height(4.dp))
                FilterChip(
                    selected = watchScope == WatchScope.GROUP,
                    onClick = { watchScope = WatchScope.GROUP },
                    label = { Text("盯某个群的全部消息") },
                )
                Spacer(Modifier.height(4.dp))
                FilterChip(
                    selected = watchScope == WatchScope.PERSON,
                    onClick = { watchScope = WatchScope.PERSON },
                    label = { Text("盯某个人的消息") },
                )
                Spacer(Modifier.height(4.dp))
                FilterChip(
                    selected = watchScope == WatchScope.PERSON_IN_GROUP,
                    onClick = { watchScope = WatchScope.PERSON_IN_GROUP },
                    label = { Text("盯某个群里的某个人") },
                )
            }

            Spacer(Modifier.height(8.dp))
            // Hiding a field does not clear its text, so names typed under one scope stay in state
            // after switching and are still written on save, even when the new scope does not use
            // them.
            if (watchScope == WatchScope.GROUP || watchScope == WatchScope.PERSON_IN_GROUP) {
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    label = { Text("群名称（应用里显示的名字）") },
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            if (watchScope == WatchScope.PERSON || watchScope == WatchScope.PERSON_IN_GROUP) {
                OutlinedTextField(
                    value = personName,
                    onValueChange = { personName = it },
                    label = { Text("人名（应用里显示的名字）") },
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(Modifier.height(8.dp))
            // This summary updates as the user types; blank names are passed as null so the
            // placeholder shows instead of an empty name.
            val summary = watchScopeSummary(watchScope, groupName.ifBlank { null }, personName.ifBlank { null })
            Text("总结：$summary", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
            // The matching note shows for every scope that depends on group or person names.
            if (watchScope != WatchScope.APP_ALL) {
                Text(
                    "说明：按通知里的群名/人名识别，显示名无法可靠区分时不会勉强精准匹配。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(12.dp))
            Text("提醒方式", style = MaterialTheme.typography.titleSmall)
            // Equal-weight spacers spread the three alert chips evenly across the row.
            Row {
                FilterChip(
                    selected = alertMode == AlertMode.STRONG,
                    onClick = { alertMode = AlertMode.STRONG },
                    label = { Text("强提醒") },
                )
                Spacer(Modifier.weight(1f))
                FilterChip(
                    selected = alertMode == AlertMode.NORMAL,
                    onClick = { alertMode = AlertMode.NORMAL },
                    label = { Text("普通提醒") },
                )
                Spacer(Modifier.weight(1f))
                FilterChip(
                    selected = alertMode == AlertMode.SAVE_ONLY,
                    onClick = { alertMode = AlertMode.SAVE_ONLY },
                    label = { Text("静默保存") },
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("声音"); Spacer(Modifier.weight(1f))
                // In SAVE_ONLY the switches are disabled but keep their values. For example, with
                // sound on, switching to SAVE_ONLY leaves the switch checked but greyed out, the
                // save writes soundEnabled as false, and switching back to NORMAL shows it on
                // again.
                Switch(
                    checked = sound,
                    onCheckedChange = { sound = it },
                    enabled = alertMode != AlertMode.SAVE_ONLY,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("震动"); Spacer(Modifier.weight(1f))
                Switch(
                    checked = vibration,
                    onCheckedChange = { vibration = it },
                    enabled = alertMode != AlertMode.SAVE_ONLY,
                )
            }

            Spacer(Modifier.height(20.dp))
            // The last validation or save error shows just above the save button until the next
            // save attempt clears it.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium); Spacer(Modifier.height(8.dp)) }
            // The checks run in order and the first failure sets error and stops without saving.
            // Because they use isBlank, a name made only of spaces is rejected, and names that
            // pass are trimmed before storing.
            Button(
                onClick = {
                    if (appPackage.isBlank()) { error = "请先选择来源应用"; return@Button }
                    if (watchScope == WatchScope.GROUP && groupName.isBlank()) { error = "请填写群名称"; return@Button }
                    if (watchScope == WatchScope.PERSON && personName.isBlank()) { error = "请填写人名"; return@Button }
                    if (watchScope == WatchScope.PERSON_IN_GROUP && (groupName.isBlank() || personName.isBlank())) {
                        error = "请填写群名称和人名"; return@Button
                    }
                    // Silent-save rules never keep sound or vibration on.
                    val entity = WatchRuleEntity(
                        id = if (id > 0) id else 0,
                        appPackage = appPackage,
                        scope = watchScope.name,
                        groupName = groupName.trim().takeIf { it.isNotBlank() },
                        personName = personName.trim().takeIf { it.isNotBlank() },
                        alertMode = alertMode.name,
                        soundEnabled = sound && alertMode != AlertMode.SAVE_ONLY,
                        vibrationEnabled = vibration && alertMode != AlertMode.SAVE_ONLY,
                        enabled = stored?.enabled ?: true,
                        createdAt = stored?.createdAt ?: System.currentTimeMillis(),
                    )
                    scope.launch {
                        // The error is cleared and the button disabled before the suspend call, so
                        // a second tap cannot start another save while this one runs. A failed
                        // save shows its message; only success leaves the screen.
                        saving = true; error = null
                        // onDone runs only when saveWatch returns normally; any thrown error puts
                        // its message into error and the screen stays open.
                        runCatching { vm.saveWatch(entity) }
                            .onSuccess { onDone() }
                            .onFailure { error = it.message }
                        // saving is reset after either result, which enables the button again for
                        // another attempt.
                        saving = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
            ) { Text(if (saving) "保存中..." else "保存") }
        }
    }
}
