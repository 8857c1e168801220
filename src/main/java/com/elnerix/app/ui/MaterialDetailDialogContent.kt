/*
 * Renders the body of a dialog for one stored material: its text, optional category and phone
 * lines, receive times and counts, one card per source message, a three-way retention chooser and
 * export, delete and close buttons. The caller supplies the material, a name map for category
 * labels and a state holding the source messages. Because this code reads sources.value, it
 * recomposes whenever the caller replaces that list. Every user action leaves through a callback,
 * so nothing here changes stored data itself.
 */
package com.elnerix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnerix.app.storage.MaterialEntity
import com.elnerix.app.storage.MessageEntity

/** Card content of the material detail dialog: details, source records, retention choice and actions. */
@Composable
internal fun ColumnScope.MaterialDetailContent(
    material: MaterialEntity,
    names: Map<String, String>,
    sources: MutableState<List<MessageEntity>>,
    onRetention: (Int?) -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit
) {
    // The scroll keeps long bodies and many source cards reachable inside the dialog card, and
    // rememberScrollState keeps the position across recompositions.
    Column(
        Modifier
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Text("资料详情", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(material.body, style = MaterialTheme.typography.bodyLarge)
        // The category line appears only when Fmt.categoryLabels returns a non-empty string.
        val cats = Fmt.categoryLabels(material.categories, names)
        if (cats.isNotEmpty()) {
            Text(
                "分类：$cats", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (!material.phone.isNullOrBlank()) {
            Text(
                "电话：${material.phone}", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text(
            "首次收到：${Fmt.time(material.firstReceivedAt)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "最近收到：${Fmt.time(material.lastReceivedAt)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The repeat count is the total minus one, clamped at zero: totalCount 5 shows 5 received
        // and 4 repeats, and totalCount 0 shows 0 repeats rather than -1.
        Text(
            "共收到 ${material.totalCount} 次 · 重复 ${(material.totalCount - 1).coerceAtLeast(0)} 次",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        // The header count and the card list both read sources.value, so they show the same number
        // of records.
        Text("来源记录（${sources.value.size} 条）", style = MaterialTheme.typography.titleSmall)
        sources.value.forEach { m ->
            Card(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                MaterialDetailSourceContent(m)
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("保留时间", style = MaterialTheme.typography.titleSmall)
        Text(
            "默认一直保留。只有你选择有限天数并主动清理，资料才会被清理。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Row(verticalAlignment = Alignment.Top) {
            // Each chip passes its value (0, 7 or 30) to onRetention, and 0 is the keep-forever
            // choice. A chip is selected only when retentionDays equals its value exactly, so any
            // other value leaves no chip selected.
            listOf(0 to "一直保留", 7 to "保留7天", 30 to "保留30天").forEach { (d, label) ->
                FilterChip(
                    selected = material.retentionDays == d,
                    onClick = { onRetention(d) }, label = { Text(label) }
                )
                // The spacer also follows the last chip, which leaves a small gap at the end of
                // the row.
                Spacer(Modifier.width(6.dp))
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.Top) {
            // These buttons only forward to the caller's callbacks; delete asks for no
            // confirmation here and is coloured with the theme's error colour.
            OutlinedButton(onClick = onExport) { Text("导出") }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onDelete) { Text("删除", color = MaterialTheme.colorScheme.error) }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onDismiss) { Text("关闭") }
        }
    }
}

/** One source record: app, time, group, sender and body. */
@Composable
private fun MaterialDetailSourceContent(message: MessageEntity) {
    // The app and time line and the body always show, while the group and sender lines are skipped
    // when their value is null or blank.
    Column(Modifier.padding(8.dp)) {
        Text(
            "${message.sourceAppName} · ${Fmt.time(message.deviceReceivedAt)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        if (!message.conversationName.isNullOrBlank()) {
            Text("群：${message.conversationName}", style = MaterialTheme.typography.bodySmall)
        }
        if (!message.senderName.isNullOrBlank()) {
            Text("发送人：${message.senderName}", style = MaterialTheme.typography.bodySmall)
        }
        Text(message.body, style = MaterialTheme.typography.bodyMedium)
    }
}
