/*
 * Builds a searchable app-chooser dialog from two sources: apps with a launcher activity, read
 * from the package manager when the dialog is first composed, and apps that have sent messages,
 * read from the database in a coroutine. Senders whose package is also launchable are dropped, so
 * each package is listed once. Both lists are then filtered by the same case-insensitive query on
 * label or package name. Tapping a row passes its AppInfo to onPick, while Cancel and dismissal
 * call onDismiss. Load failures give empty lists, not errors.
 */
package com.elnerix.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.elnerix.app.ElneRixApp

/**
 * An app with several launcher activities yields one entry per activity, so distinctBy keeps the
 * first per package. The list is then sorted by plain String comparison, which puts "Zebra" before
 * "apple".
 */
fun loadLaunchableApps(context: Context): List<AppInfo> {
    val pm = context.packageManager
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return try {
        pm.queryIntentActivities(intent, 0)
            .mapNotNull { ri ->
                val ai = ri.activityInfo?.applicationInfo ?: return@mapNotNull null
                // A failed icon lookup leaves null, so the row keeps its text but shows no image.
                val icon = runCatching { pm.getApplicationIcon(ai) }.getOrNull()
                AppInfo(ai.packageName, pm.getApplicationLabel(ai).toString(), icon)
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label }
    } catch (e: Exception) {
        // An exception from the query or a label lookup discards the whole list; only icon
        // failures are handled per entry.
        emptyList()
    }
}

/**
 * Names come from the stored sourceAppName, so uninstalled senders still get a label, though their
 * icon lookup fails and stays null. A failed cast to ElneRixApp or a DAO error returns an empty
 * list, which hides the sender section.
 */
private suspend fun loadReceivedSources(context: Context): List<AppInfo> = try {
    val dao = (context.applicationContext as ElneRixApp).container.database.messageDao()
    dao.distinctSources().map { s ->
        val icon = runCatching { context.packageManager.getApplicationIcon(s.sourcePackage) }.getOrNull()
        AppInfo(s.sourcePackage, s.sourceAppName, icon)
    }
} catch (e: Exception) { emptyList() }

/**
 * Lets the user pick an app: apps that have sent messages but are not launchable are
 * listed first, followed by the launchable apps; both lists are filtered by the search query.
 */
@Composable
fun AppPickerDialog(context: Context, onPick: (AppInfo) -> Unit, onDismiss: () -> Unit) {
    // Loaded once per dialog instance, because remember has no keys.
    val launchable = remember { loadLaunchableApps(context) }
    var received by remember { mutableStateOf(emptyList<AppInfo>()) }
    // The Unit key runs the query once. Until it finishes, received is empty and only launchable
    // apps appear.
    LaunchedEffect(Unit) { received = loadReceivedSources(context) }
    var query by remember { mutableStateOf("") }
    val filteredLaunchable = remember(launchable, query) { launchable.filter { it.matches(query) } }
    val launchablePackages = remember(launchable) { launchable.map { it.packageName }.toSet() }
    // Removes senders that already appear among launchable apps, so their rows are not doubled.
    val receivedOnly = remember(received, launchablePackages) { received.filter { it.packageName !in launchablePackages } }
    val filteredReceived = remember(receivedOnly, query) { receivedOnly.filter { it.matches(query) } }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Choose an app") },
        text = {
            Column {
                OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Search") })
                Spacer(Modifier.height(8.dp))
                LazyColumn(modifier = Modifier.height(420.dp)) {
                    // Senders without a launcher entry come first.
                    if (filteredReceived.isNotEmpty()) {
                        item { Text("Apps that have sent you messages", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge) }
                        // The "extra_" prefix keeps these keys distinct from the launchable rows'
                        // bare package-name keys, since LazyColumn requires unique keys.
                        items(filteredReceived, key = { "extra_${it.packageName}" }) { a -> AppRow(a) { onPick(a) } }
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                    // This header appears only when both sections have rows, so a lone launchable
                    // list shows without a heading.
                    if (filteredReceived.isNotEmpty() && filteredLaunchable.isNotEmpty()) {
                        item { Text("Installed apps", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge) }
                    }
                    items(filteredLaunchable, key = { it.packageName }) { a -> AppRow(a) { onPick(a) } }
                }
            }
        },
    )
}

/**
 * Matching ignores case, and an empty query matches every app because contains("") is true.
 */
private fun AppInfo.matches(q: String) = label.contains(q, true) || packageName.contains(q, true)

@Composable
private fun AppRow(app: AppInfo, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The drawable is redrawn as a 96×96 pixel bitmap each time the row composes, and it has
        // no content description.
        app.icon?.let { Image(it.toBitmap(96, 96).asImageBitmap(), null, Modifier.size(36.dp)) }
        Spacer(Modifier.width(12.dp))
        Column { Text(app.label, style = MaterialTheme.typography.bodyLarge); Text(app.packageName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
