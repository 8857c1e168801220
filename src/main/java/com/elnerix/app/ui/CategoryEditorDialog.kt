/*
 * Shows a dialog for managing keyword categories, listing only enabled definitions with edit and
 * delete actions. A non-null `editing` opens a nested editor dialog and a non-null `removing`
 * opens a delete confirmation. Both hand a complete new list to `onSave` through `persist`, so the
 * caller keeps owning `definitions` and this dialog never changes it in place.
 */
package com.elnerix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elnerix.app.Brand
import com.elnerix.core.category.CategoryDefinition

import java.util.UUID

@Composable
fun CategoryEditorDialog(definitions: List<CategoryDefinition>, onSave: (List<CategoryDefinition>) -> Unit, onDismiss: () -> Unit) {
    // Disabled entries are hidden here but stay in `definitions`, so every save passes them
    // through unchanged.
    val activeCategories = definitions.filter { it.enabled }
    var editing by remember { mutableStateOf<CategoryDefinition?>(null) }
    var removing by remember { mutableStateOf<CategoryDefinition?>(null) }
    var error by remember { mutableStateOf("") }
    fun persist(updated: List<CategoryDefinition>) {
        // On an exception, `editing` and `removing` stay set so the open dialog remains for a
        // retry, and a fixed fallback text covers a null exception message.
        try { onSave(updated); error = ""; editing = null; removing = null } catch (e: Exception) { error = e.message ?: "没有保存好，请再试一次" }
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("收起") } }, title = { Text("收集类别") }, text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        Text(Brand.text("写下类别和要收集的词，小猫会悄悄收好新收到的资料。这里不会改变提醒方式，也不会重新整理旧消息。"))
        activeCategories.forEach { category ->
            Text(category.name, style = MaterialTheme.typography.titleMedium); Text(category.keywords.joinToString("、"), style = MaterialTheme.typography.bodySmall)
            Row { TextButton(onClick = { editing = category }) { Text("编辑") }; TextButton(onClick = { removing = category }) { Text("删除") } }
        }
        // A fresh `USER_` plus UUID id cannot match an existing entry, so saving appends it, and
        // its blank name gives the editor its add title.
        Button(onClick = { editing = CategoryDefinition("USER_${UUID.randomUUID()}", "", emptyList()) }) { Text("添加类别") }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
    } }
    )
    // Keying `remember` on `original.id` resets the fields whenever a different category is
    // opened.
    editing?.let { original ->
        var name by remember(original.id) { mutableStateOf(original.name) }; var words by remember(original.id) { mutableStateOf(original.keywords.joinToString("、")) }
        // For example, "猫, dog；dog  bird" parses to [猫, dog, bird], but `distinct` is
        // case-sensitive, so "Dog" and "dog" would both be kept.
        val parsed = words.split(Regex("[,，、;；\\s]+")).map { it.trim() }.filter { it.isNotEmpty() }.distinct(); val valid = name.isNotBlank() && !name.any { it == ',' || it == '\n' } && parsed.isNotEmpty()
        // Names are matched case-insensitively after trimming, only against other enabled entries,
        // so a disabled category's name can be reused.
        val duplicate = definitions.any { it.enabled && it.id != original.id && it.name.equals(name.trim(), true) }
        // Save replaces the entry with the same id, or appends when the id is not yet in the list.
        AlertDialog(onDismissRequest = { editing = null }, confirmButton = { TextButton(onClick = { val item = original.copy(name = name.trim(), keywords = parsed); persist(if (definitions.any { it.id == item.id }) definitions.map { if (it.id == item.id) item else it } else definitions + item) }, enabled = valid && !duplicate) { Text("保存") } }, dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } }, title = { Text(if (original.name.isBlank()) "添加分类" else "编辑分类") }, text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            OutlinedTextField(name, { name = it }, label = { Text("类别名称") }, singleLine = true, supportingText = { Text("不能包含英文逗号") }); OutlinedTextField(words, { words = it }, label = { Text("收集词") }, supportingText = { Text("可用逗号、顿号、分号或空格；匹配不区分大小写") })
            // Errors are repeated here because this dialog sits above the list dialog that shows
            // them too.
            if (duplicate) Text("这个名字已经有了，换一个吧。", color = MaterialTheme.colorScheme.error); if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        } })
    }
    // Removing a category only disables it; the entry stays in the saved list.
    removing?.let { target -> AlertDialog(onDismissRequest = { removing = null }, confirmButton = { TextButton(onClick = { persist(definitions.map { if (it.id == target.id) it.copy(enabled = false) else it }) }) { Text("删除并继续") } }, dismissButton = { TextButton(onClick = { removing = null }) { Text("取消") } }, title = { Text("删除“${target.name}”？") }, text = { Text("删除后将不再匹配这个类别。已保存的资料仍保留，这里不会删除它们。") }) }
}
