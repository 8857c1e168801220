/*
 * Shows classified materials as a paged, filterable list and lets the user view, delete, set
 * retention on and export them, plus clean up expired ones. Changing `selected` re-runs
 * `LaunchedEffect`, which calls `load(true)`, and every load ends with `refreshSpace`. Export runs
 * in two stages: `startExport` builds the CSV bundle off the main thread and stores it in
 * `pendingExport`/`pendingIndex`, then the system create-document picker calls back to write the
 * current file and, if more remain, opens the picker for the next one. The delete, retention and
 * cleanup helpers below change the database, and the screen then reloads or closes its dialogs
 * through callbacks.
 */
package com.elnerix.app.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.room.withTransaction
import com.elnerix.app.Brand
import com.elnerix.app.CategoryCatalog
import com.elnerix.app.ElneRixApp
import com.elnerix.app.SettingsStore
import com.elnerix.app.storage.AppDatabase
import com.elnerix.app.storage.MaterialEntity
import com.elnerix.app.storage.MessageEntity
import com.elnerix.core.category.CategoryDefinition
import android.content.Context
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A batch of exactly this size sets `hasMore`. With 60 rows, the first and second loads both
 * return 30 and keep the button, and only a third, empty load hides it.
 */
private const val PAGE_SIZE = 30

@Composable
fun CategoriesScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The cast assumes the application class is `ElneRixApp`. `remember` keeps the container for
    // the life of this composition.
    val container = remember { (context.applicationContext as ElneRixApp).container }
    val db = container.database
    val settings = remember { SettingsStore(context) }
    val catalog = remember { CategoryCatalog(context) }
    // Read from the catalog once. After that it changes only when the category editor saves.
    var definitions by remember { mutableStateOf(catalog.definitions()) }

    var managing by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<String?>(null) }
    var summaries by remember { mutableStateOf(emptyList<MaterialEntity>()) }
    var hasMore by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<MaterialEntity?>(null) }
    var confirmDelete by remember { mutableStateOf<MaterialEntity?>(null) }
    var defaultRetention by remember { mutableStateOf(settings.retentionDays) }
    var spaceMsg by remember { mutableStateOf("") }
    // Holds the running load so the next `load` can cancel it. Otherwise a page for an old filter
    // could land after the filter changes.
    var loadJob by remember { mutableStateOf<Job?>(null) }
    // 刷新空间统计
    fun refreshSpace() { scope.launch {
        // The two counts run one after the other in the screen scope, and the result replaces the
        // space text.
        val m = db.materialDao().classifiedCount(); val ms = db.messageDao().count()
        spaceMsg = "资料 $m 条 · 来源记录 $ms 条"
    } }
    // 读取分页资料；reset=true 从头加载
    fun load(reset: Boolean) {
        loadJob?.cancel()
        loadJob = scope.launch {
            // The filter is captured at launch, so the query and the offset agree even if
            // `selected` changes while this runs.
            val cat = selected
            // Appending continues after what is already shown. With 30 cards loaded, the next page
            // uses offset 30.
            val offset = if (reset) 0 else summaries.size
            val batch = if (cat == null) db.materialDao().allSummaries(PAGE_SIZE, offset)
                        else db.materialDao().summaries(cat, PAGE_SIZE, offset)
            summaries = if (reset) batch else summaries + batch
            hasMore = batch.size == PAGE_SIZE
            refreshSpace()
        }
    }
    // Runs once with no filter on first composition, then again whenever the chip selection
    // changes, each time starting from offset 0.
    LaunchedEffect(selected) { load(true) }
    // 导出：用系统“创建文档”逐个选择保存位置
    var pendingExport by remember { mutableStateOf(listOf<ExportFile>()) }
    var pendingIndex by remember { mutableStateOf(0) }
    // 启动器在回调里还要继续使用，先放进引用里
    val launcherRef = remember { AtomicReference<ActivityResultLauncher<String>?>(null) }
    // SAF 导出启动器：成组逐个保存；选中 URI 写入当前待导出文件
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val bundle = pendingExport; val idx = pendingIndex
        // A null URI means the picker was cancelled. The index check guards against a result
        // arriving after the bundle was cleared.
        if (uri != null && idx < bundle.size) {
            scope.launch {
                // Any exception becomes `false`. The text is written as UTF-8, which is the
                // default for `toByteArray`.
                val ok = runCatching { context.contentResolver.openOutputStream(uri)?.use { it.write(bundle[idx].content.toByteArray()) }; true }.getOrDefault(false)
                val next = idx + 1
                // Example with three files: a successful write at index 0 sets index 1 and opens
                // the picker named after the second file. A failure, or the last file, clears the
                // bundle and shows a toast.
                if (ok && next < bundle.size) { pendingIndex = next; launcherRef.get()?.launch(bundle[next].name) }
                else { pendingExport = emptyList(); Toast.makeText(context, if (ok) "已导出" + (if (bundle.size > 1) "第 ${idx + 1}/${bundle.size} 条" else "") + "：$uri" else "导出失败", Toast.LENGTH_LONG).show() }
            }
        } else { pendingExport = emptyList(); Toast.makeText(context, "已取消导出", Toast.LENGTH_SHORT).show() }
    }
    LaunchedEffect(Unit) { launcherRef.set(exportLauncher) }
    fun startExport(category: String?, materialId: Long? = null) {
        scope.launch {
            // The CSV is built on the IO dispatcher. `buildBundle` always returns one file, so
            // `bundle[0]` exists.
            val bundle = withContext(Dispatchers.IO) { buildBundle(db, category, materialId, definitions) }
            pendingExport = bundle; pendingIndex = 0
            exportLauncher.launch(bundle[0].name)
        }
    }

    Scaffold(topBar = { Toolbar("分类资料", onAdd = null) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState())) {
            OutlinedButton({ managing = true }, Modifier.fillMaxWidth()) { Text("管理分类") }
            Text(Brand.text("分类只帮你收好资料，不会自行跳卡。是否提醒，仍按你交给小猫的事情来。"), style = MaterialTheme.typography.bodySmall)

            Text("分格收好", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
                FilterChip(selected == null, { selected = null }, { Text("全部") }); Spacer(Modifier.width(6.dp))
                // Only enabled categories get a chip. "全部" stands for no filter.
                definitions.filter { it.enabled }.forEach { c ->
                    FilterChip(selected == c.id, { selected = c.id }, { CategoryLabel(c) })
                    Spacer(Modifier.width(6.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            // This text also shows while the first page is still loading, because the list starts
            // empty.
            if (summaries.isEmpty()) {
                Text("暂无该分类资料", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Each card gets an id-to-name map so category ids can be shown as names.
                summaries.forEach { m -> SummaryCard(m, definitions.associate { it.id to it.name }) { detail = m } }
                // Tapping appends the next page instead of resetting the list.
                if (hasMore) OutlinedButton({ load(false) }) { Text("加载更多") }
            }

            Spacer(Modifier.height(16.dp))
            SectionTitle("手机空间")
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) { Text(spaceMsg); Text(Brand.text("点开才看数量。临时消息过期自动清理；建议隔半年备份一次主人的认知资料。"), style = MaterialTheme.typography.bodySmall) } }
            Spacer(Modifier.height(12.dp))
            SectionTitle("导出资料")
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
                Text("把主人认知资料带走，给小猫留一备份。"); Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Button({ startExport(null) }, modifier = Modifier.weight(1f)) { Text("全部资料") }
                    val cat = selected
                    // Exporting the current category is offered only while a category chip is
                    // selected.
                    if (cat != null) Button({ startExport(cat) }, modifier = Modifier.weight(1f)) { Text("当前分格") }
                }
                Spacer(Modifier.height(6.dp))
                Text("每个点击资料卡片也可单独导出对应来源记录。可先导出再清理。", style = MaterialTheme.typography.bodySmall)
            } }

            Spacer(Modifier.height(12.dp))
            SectionTitle("保留时间")
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
                Text("资料不会自动清理，需主人确认后才清。")
                // The choice is saved to settings at once. `allowKeep` adds the 0 ("keep forever")
                // option.
                RetentionRow("默认保留", defaultRetention, allowKeep = true) { d -> defaultRetention = d; settings.retentionDays = d }
            } }

            Spacer(Modifier.height(12.dp))
            SectionTitle("清理空间")
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(12.dp)) {
                // Reads the retention setting at tap time. `load(true)` then refreshes both the
                // list and the space counts.
                OutlinedButton({ scope.launch { cleanupExpired(db, settings.retentionDays); load(true) } }) { Text("立即清理已到期资料") }
                Text("每次卸载请先导出并取走手机外导出，手机外导出有专门建议。", style = MaterialTheme.typography.bodySmall)
            } }
            Spacer(Modifier.height(24.dp))
        }
    }

    if (managing) {
        CategoryEditorDialog(
            definitions,
            { updated ->
                catalog.save(updated)
                definitions = updated
                // If the selected category was removed or disabled, the filter falls back to all,
                // which triggers a reload through `LaunchedEffect`.
                if (updated.none { it.enabled && it.id == selected }) selected = null
            },
            { managing = false }
        )
    }

    // 资料详情浮窗
    detail?.let { m ->
        MaterialDetailDialog(m, definitions.associate { it.id to it.name }, db,
            onRetention = { d -> scope.launch { applyRetention(db, m, d) { detail = null } } },
            onExport = { startExport(null, materialId = m.id) },
            onDelete = { confirmDelete = m },
            onDismiss = { detail = null })
    }

    // 二次确认：条目 + 它的来源记录一起删
    confirmDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton({
                // After the transaction, both the confirmation and the detail dialog close, and
                // the list reloads from the start.
                scope.launch { deleteMaterial(db, context, m) { confirmDelete = null; detail = null; load(true) } }
            }) { Text("删除") } },
            dismissButton = { TextButton({ confirmDelete = null }) { Text("取消") } },
            title = { Text("删除这条资料？") },
            text = { Text("将删除这份分类资料，以及它的来源记录。建议先导出再删。") },
        )
    }
}

@Composable private fun SectionTitle(text: String) { Text(text, style = MaterialTheme.typography.titleMedium); Spacer(Modifier.height(6.dp)) }

/** 资料卡片：显示内容、分类、收到次数与电话，点开进详情 */
@Composable private fun SummaryCard(m: MaterialEntity, names: Map<String, String>, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) { Column(Modifier.padding(12.dp)) {
        Text(m.body, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Top) {
            val cats = Fmt.categoryLabels(m.categories, names)
            if (cats.isNotEmpty()) Text("分类：$cats", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(8.dp))
            // The repeat count is receipts minus one, never below zero. A total of 1 shows 0
            // repeats, and a total of 0 also shows 0.
            Text("共收到 ${m.totalCount} 次 · 重复 ${(m.totalCount - 1).coerceAtLeast(0)} 次", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The phone line appears only when a non-blank phone is stored.
        if (!m.phone.isNullOrBlank()) Text("电话：${m.phone}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
    } }
}

/** 资料详情浮窗：来源记录、保留时间、导出与删除 */
@Composable private fun MaterialDetailDialog(m: MaterialEntity, names: Map<String, String>, db: AppDatabase,
    onRetention: (Int?) -> Unit, onExport: () -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit) {
    val sources = remember { mutableStateOf(emptyList<MessageEntity>()) }
    // Keyed on the id, so the source records reload when the dialog shows a different material.
    LaunchedEffect(m.id) { sources.value = db.messageDao().byMaterial(m.id) }
    Dialog(onDismissRequest = onDismiss) { Card(Modifier.fillMaxWidth()) { MaterialDetailContent(m, names, sources, onRetention, onExport, onDelete, onDismiss) } }
}

/** 清理已到期资料及其来源记录，返回清理条数 */
suspend fun cleanupExpired(db: AppDatabase, defaultRetentionDays: Int): Int {
    // The time is taken once, so every material is compared against the same cutoff.
    val now = System.currentTimeMillis(); var n = 0
    // Every deletion happens in one transaction, so an error rolls back the whole cleanup.
    db.withTransaction {
        db.materialDao().allClassified().forEach { m ->
            val days = m.retentionDays ?: defaultRetentionDays
            // A per-material retention overrides the default, and 0 means keep forever. `days *
            // 86_400_000L` is computed as a `Long`: 30 days is 2,592,000,000 ms, which is larger
            // than the maximum `Int`. Messages are deleted before their material.
            if (days > 0 && m.lastReceivedAt < now - days * 86_400_000L) { db.messageDao().deleteByMaterial(m.id); db.materialDao().delete(m.id); n++ }
        }
    }
    return n
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun Toolbar(title: String, onAdd: (() -> Unit)?) {
    // The add action appears only when a callback is given. This screen passes null.
    TopAppBar(title = { Text(title) }, actions = { onAdd?.let { TextButton(it) { Text("添加") } } })
}

@Composable private fun CategoryLabel(definition: CategoryDefinition) { Text(definition.name) }

/** 保留天数选择：0 = 一直保留（allowKeep 时可选）。 */
@Composable private fun RetentionRow(label: String, days: Int, allowKeep: Boolean, onChange: (Int) -> Unit) {
    Text(label, style = MaterialTheme.typography.bodySmall)
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) {
        // Without `allowKeep`, the 0 option is dropped and only 7, 30 and 90 remain. The chip
        // matching `days` shows as selected.
        listOf(0 to "一直保留", 7 to "7天", 30 to "30天", 90 to "90天").filter { allowKeep || it.first > 0 }.forEach { (d, text) ->
            FilterChip(days == d, { onChange(d) }, { Text(text) }); Spacer(Modifier.width(6.dp))
        }
    }
}

/** 设置单条资料的保留天数（null = 跟随默认），然后回调。 */
suspend fun applyRetention(db: AppDatabase, material: MaterialEntity, days: Int?, onDone: () -> Unit) {
    // Passing null clears the per-material value, so the default retention applies again.
    db.materialDao().setRetention(material.id, days)
    // The callback runs in the caller's coroutine. On this screen it closes the detail dialog.
    onDone()
}

/** 在一个事务里删除资料及其来源记录，提示"已删除"，然后回调。 */
suspend fun deleteMaterial(db: AppDatabase, context: Context, material: MaterialEntity, onDone: () -> Unit) {
    // The deletion body is an object passed to `withTransaction`, so its database work runs in one
    // Room transaction.
    db.withTransaction(CategoriesScreenDeleteMaterial(db, material))
    // The toast appears only after the transaction returns without throwing.
    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
    onDone()
}

/**
 * 导出：全部、某一分类或单条资料，一个 CSV 表格，每条来源记录一行；没有来源记录的资料也占一行。
 */
suspend fun buildBundle(db: AppDatabase, category: String?, materialId: Long?, definitions: List<CategoryDefinition>): List<ExportFile> {
    val names = definitions.associate { it.id to it.name }
    // A material id takes priority over a category, and a category over exporting everything.
    val materials = when {
        // An unknown id gives an empty list, so the CSV then holds only the header row.
        materialId != null -> listOfNotNull(db.materialDao().byId(materialId))
        category != null -> db.materialDao().allByCategory(category)
        else -> db.materialDao().allClassified()
    }
    val header = listOf("资料编号", "分类", "资料正文", "电话", "收到次数", "来源应用", "收到时间", "群", "发送人", "来源正文")
    val rows = materials.flatMap { m ->
        val material = listOf(m.id.toString(), Fmt.categoryLabels(m.categories, names), m.body, m.phone.orEmpty(), m.totalCount.toString())
        // Source records are queried once per material while rows are built.
        val sources = db.messageDao().byMaterial(m.id).map { SourceRecord(m.id, it) }
        // A material with no sources still gets one row, padded with five blanks so it keeps the
        // header's ten columns.
        if (sources.isEmpty()) listOf(material + List(5) { "" })
        else sources.map { r ->
            material + listOf(r.message.sourceAppName, Fmt.time(r.message.deviceReceivedAt), r.message.conversationName.orEmpty(), r.message.senderName.orEmpty(), r.message.body)
        }
    }
    val label = when {
        materialId != null -> "资料$materialId"
        // If the category has no known name, its raw id is used in the file name.
        category != null -> names[category] ?: category
        else -> "全部"
    }
    // Every field is quoted and inner quotes are doubled, so `say "hi"` becomes `"say ""hi"""`.
    // Rows are joined with `\n`, and line breaks inside a quoted body stay within that field.
    val csv = (listOf(header) + rows).joinToString("\n") { row -> row.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" } }
    // Returns exactly one file, whose name includes the label chosen above.
    return listOf(ExportFile("分类资料_$label.csv", csv))
}
