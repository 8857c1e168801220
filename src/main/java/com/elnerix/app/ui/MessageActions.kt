/*
 * Helpers that act on a stored notification message from the UI: they resolve an app's label and
 * icon from its package name, open the system dialer with a cleaned number, and reopen the message
 * in its source app. openMessage first tries a PendingIntent kept in the app container's
 * contentIntents map under the message id, then the app's launch intent, then its system details
 * page. MessageActionRow ties these together: it extracts phone numbers from the body, dials
 * directly when there is one number or shows a picker dialog when there are several, and adds open
 * and optional close buttons.
 */
package com.elnerix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.elnerix.app.ElneRixApp
import com.elnerix.app.storage.MessageEntity
import com.elnerix.core.parse.PhoneExtractor

/** 包标签（如 "com.tencent.mm" -> "微信"）。解析失败返回 packageName 本身。 */
fun appLabelOf(context: Context, packageName: String): String =
    runCatching {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrDefault(packageName)

/** 拨打：ACTION_DIAL 跳到系统拨号器（无 CALL_PHONE 权限）。 */
fun dialPhone(context: Context, number: String): Boolean {
    // Keeps only digits and '+', so "+86 138-0000 1234" becomes "+8613800001234"; input with no
    // digits ends up empty.
    val clean = number.filter { it.isDigit() || it == '+' }
    if (clean.isEmpty()) {
        Toast.makeText(context, "没有可拨打的号码", Toast.LENGTH_SHORT).show()
        return false
    }
    val r = runCatching {
        // The NEW_TASK flag lets this start from a non-Activity context such as the application
        // context.
        context.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        true
    }
    if (r.isFailure) {
        Toast.makeText(context, "无法打开拨号界面：${r.exceptionOrNull()?.message ?: "未知错误"}", Toast.LENGTH_SHORT).show()
        return false
    }
    return true
}

/** 原生应用的图标（解析不到时不显示）。 */
@Composable
fun AppIcon(packageName: String, size: Dp = 28.dp) {
    val context = LocalContext.current
    // Keyed on packageName, so the lookup reruns only when the package changes; a missing package
    // gives null and nothing is drawn.
    val icon = remember(packageName) {
        runCatching { context.packageManager.getApplicationIcon(packageName) }.getOrNull()
    }
    if (icon != null) {
        // The drawable is rasterized at 96x96 pixels and then scaled to the requested size.
        Image(
            icon.toBitmap(96, 96).asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.size(size)
        )
    }
}

/** 在原生应用中打开该通知（优先 PendingIntent，其次启动应用，再次打开应用详情页）。 */
fun openMessage(context: Context, message: MessageEntity): Boolean {
    // The container is null when the application is not ElneRixApp, which skips straight to
    // launching the app.
    val container = (context.applicationContext as? ElneRixApp)?.container
    val pi = container?.contentIntents?.get(message.id)
    if (pi != null) {
        // If send throws, the code falls through to the launch-intent path instead of returning.
        if (runCatching { pi.send() }.isSuccess) return true
    }
    return runCatching {
        val launch = context.packageManager.getLaunchIntentForPackage(message.sourcePackage)
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } else {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${message.sourcePackage}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // Reports false when only the details page could be shown; any exception from
            // startActivity also yields false.
            false
        }
    }.getOrDefault(false)
}

/** 拨打提取出的号码（多个时弹选择框）、打开原生应用、关闭。 */
@Composable
fun MessageActionRow(message: MessageEntity, onClose: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Extraction reruns only when the message id changes, not when the body changes under the same
    // id.
    val phones = remember(message.id) { PhoneExtractor.extractAll(message.body) }
    Row {
        if (phones.isNotEmpty()) {
            if (phones.size == 1) {
                TextButton(onClick = { dialPhone(context, phones[0]) }) { Text("拨打") }
            } else {
                // This picker flag exists only in the multi-number branch, so it starts out false
                // whenever that branch is entered.
                var picker by remember { mutableStateOf(false) }
                TextButton(onClick = { picker = true }) { Text("拨打") }
                if (picker) {
                    AlertDialog(
                        onDismissRequest = { picker = false },
                        confirmButton = { TextButton(onClick = { picker = false }) { Text("取消") } },
                        title = { Text("选择号码") },
                        text = {
                            Column {
                                phones.forEach { p ->
                                    TextButton(onClick = { dialPhone(context, p); picker = false }) { Text(p) }
                                }
                            }
                        }
                    )
                }
            }
        }
        // The Boolean result of openMessage is ignored here.
        TextButton(onClick = { openMessage(context, message) }) { Text("找 TA（原生应用）") }
        onClose?.let { TextButton(onClick = it) { Text("关闭") } }
    }
}
