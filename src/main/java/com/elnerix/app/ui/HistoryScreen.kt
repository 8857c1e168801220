/*
 * Shows the saved messages. The view model's latest list is collected as lifecycle-aware state and
 * filtered in memory by a search query kept in remembered state. Each match is drawn as a card by
 * MessageRow. A navigation card at the top passes control to onOpenCategories. MessageRow reads
 * only the fields of one MessageEntity and hands formatting to Fmt, categoryLabelsForDisplay,
 * AppIcon and MessageActionRow.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elnerix.app.Brand
import com.elnerix.app.storage.MessageEntity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(vm: HistoryViewModel, onOpenCategories: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and reading value makes the screen
    // recompose whenever a new list is emitted.
    val list = vm.latest.collectAsStateWithLifecycle().value
    // Plain remember keeps the query only for the life of this composition, so a configuration
    // change resets it to empty.
    var q by remember { mutableStateOf("") }
    // Keyed on both list and q, so the filter reruns only when either changes. The match ignores
    // case and checks the body or the app name. An empty query matches every item because
    // contains("") is true.
    val filtered = remember(list, q) {
        list.filter { it.body.contains(q, true) || it.sourceAppName.contains(q, true) }
    }
    // Tint handed to the navigation card below.
    val clay = Color(0xFFF4E4C5)
    Scaffold(topBar = { TopAppBar(title = { Text("历史消息") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            ClayNavigationCard(
                title = Brand.text("小猫攒下的余粮"),
                subtitle = Brand.text("想看余粮，点这里。里面有分类资料、来源记录，还能导出表格。"),
                tintColor = clay,
                onClick = onOpenCategories,
                actionLabel = Brand.text("打开余粮  ›")
            )
            Spacer(Modifier.height(12.dp))
            Text("保存的消息", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth(), label = { Text("搜索") }, shape = RoundedCornerShape(16.dp))
            Spacer(Modifier.height(8.dp))
            // The same empty text appears whether nothing is saved or the search matched nothing.
            if (filtered.isEmpty()) {
                Text("还没有保存的消息", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // weight(1f) gives the list the Column's remaining height, so it scrolls inside
                // the screen.
                LazyColumn(Modifier.weight(1f)) {
                    // Keying by id keeps each row's state attached to its entity when the list
                    // changes. Ids must be unique within filtered, because LazyColumn rejects
                    // duplicate keys.
                    items(filtered, key = { it.id }) { MessageRow(it) }
                }
            }
        }
    }
}

@Composable
private fun MessageRow(m: MessageEntity) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(m.sourcePackage, size = 20.dp)
                Spacer(Modifier.width(6.dp))
                Text(m.sourceAppName, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.width(8.dp))
                Text(Fmt.time(m.deviceReceivedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(8.dp))
                if (!m.isRead) Text("未读", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // isNullOrBlank hides the line for null, empty or whitespace-only names; the same rule
            // applies to senderName below.
            if (!m.conversationName.isNullOrBlank()) {
                Text("群：${m.conversationName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            if (!m.senderName.isNullOrBlank()) {
                Text("发送人：${m.senderName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(4.dp))
            Text(m.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
            // The category line is shown only when the display labels are not empty.
            val catLabels = categoryLabelsForDisplay(m.categories)
            if (catLabels.isNotEmpty()) {
                Text("分类：$catLabels", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // Null reasons skip the line, and so does a non-null value whose friendly text comes
            // out empty.
            m.matchReasons?.let { r ->
                val reasonText = Fmt.matchReasonFriendly(r)
                if (reasonText.isNotEmpty()) {
                    Text("提醒原因：$reasonText", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Actions for this message sit at the bottom of every card.
            MessageActionRow(m)
        }
    }
}
