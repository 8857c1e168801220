/*
 * Renders one keyword rule as a card body: a header row with the rule's app label, keywords and
 * mode summary beside an enable switch, then a row with edit and delete buttons. The switch goes
 * straight to the view model, edit hands the rule id to the caller's callback, and delete only
 * fills the shared pendingDelete state so the caller can confirm first.
 */
package com.elnerix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import com.elnerix.app.storage.JsonLists
import com.elnerix.app.storage.KeywordRuleEntity

internal class KeywordRulesCardContent(
    private val entity: KeywordRuleEntity,
    private val model: RuleListViewModel,
    private val context: Context,
    private val onEdit: (Long) -> Unit,
    private val pendingDelete: MutableState<KeywordRuleEntity?>,
) {
    // Body of a keyword rule card; the scope is the card's column scope.
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1f gives the text column all width left over, keeping the switch at the
                // row's end.
                Column(Modifier.weight(1f)) {
                    // Paused rules get the "（已暂停）" suffix; enabled rules show the bare app label.
                    Text(appLabelOf(context, entity.appPackage) + if (entity.enabled) "" else "（已暂停）", style = MaterialTheme.typography.titleSmall)
                    // Keywords are stored as JSON and decoded on each composition.
                    Text(
                        "关键词：" + JsonLists.decode(entity.keywordsJson).joinToString("、"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Only the exact value "ALL" gets the all-keywords label; any other matchMode
                    // reads as match-any.
                    Text(
                        Fmt.alertModeLabel(entity.alertMode) + " · " + if (entity.matchMode == "ALL") "同时包含全部" else "含任意一个",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch shows only the enabled flag of the entity passed in, so a flip
                // appears once the card gets an updated entity.
                Switch(checked = entity.enabled, onCheckedChange = { c -> model.toggleKeyword(entity.id, c) })
            }
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                TextButton(onClick = { onEdit(entity.id) }) { Text("编辑") }
                // Deletion is not done here; setting pendingDelete lets the holder of that state
                // confirm and remove.
                TextButton(onClick = { pendingDelete.value = entity }) { Text("删除") }
            }
        }
    }
}
