/*
 * Renders one watch rule as a card body: a title row with the app label (marked paused when
 * disabled), a scope and alert-mode summary, and an enable switch, then edit and delete buttons.
 * The switch calls the view model directly, edit passes the rule id to a callback, and delete only
 * stores the rule in shared state for the screen to act on.
 */
package com.elnerix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnerix.app.storage.WatchRuleEntity
import com.elnerix.app.storage.watchScopeOf

/**
 * invoke receives the card's ColumnScope but the body does not use it.
 */
class WatchRuleCardContent(
    private val entity: WatchRuleEntity,
    private val model: RuleListViewModel,
    private val context: Context,
    private val onEdit: (Long) -> Unit,
    private val pendingDelete: MutableState<WatchRuleEntity?>
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text the leftover width, keeping the switch at the row's
                // end.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = appLabelOf(context, entity.appPackage) + (if (entity.enabled) "" else "（已暂停）"),
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        text = watchScopeSummary(watchScopeOf(entity.scope), entity.groupName, entity.personName) +
                            " · " + Fmt.alertModeLabel(entity.alertMode),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The switch shows entity.enabled, so a toggle appears once an updated entity
                // reaches this card.
                Switch(checked = entity.enabled, onCheckedChange = { model.toggleWatch(entity.id, it) })
            }
            Row {
                TextButton(onClick = { onEdit(entity.id) }) { Text("编辑") }
                // Deletion is confirmed by the screen's dialog before it happens
                TextButton(onClick = { pendingDelete.value = entity }) { Text("删除") }
            }
        }
    }
}
