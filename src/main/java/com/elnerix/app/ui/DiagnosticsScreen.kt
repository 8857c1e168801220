/*
 * Renders a diagnostics page that reports readiness checks and lets the user open the floating
 * card with sample content. Three values come from RunningState flows and two from
 * permission-check calls, and each is shown as a yes/no StatusRow. The preview buttons build one
 * MessageEntity in memory and pass it straight to the container's floatingCard, and the close
 * button dismisses that card. Nothing here writes to storage.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elnerix.app.Brand
import com.elnerix.app.ElneRixApp
import com.elnerix.app.di.AppContainer
import com.elnerix.app.storage.MessageEntity

/**
 * Shows the status of each prerequisite and lets the user preview the
 * floating card without storing data or raising an alert.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsScreen(vm: DiagnosticsViewModel = viewModel()) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // three values refresh when the screen returns to the foreground.
    val connected by RunningState.listenerConnected.collectAsStateWithLifecycle()
    val catVisible by RunningState.catVisible.collectAsStateWithLifecycle()
    val lastAlert by RunningState.lastAlertResult.collectAsStateWithLifecycle()

    // Unlike the three values above, these are direct calls made during composition and are not
    // collected from a flow.
    val granted = isNotificationListenerEnabled(context)
    val postOk = hasPostNotificationsPermission(context)

    Scaffold(topBar = { TopAppBar(title = { Text("诊断") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            Text(Brand.text("小猫准备好了吗"), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            StatusRow("A. 通知读取已授权", granted)
            StatusRow("B. 监听服务已连接", connected)
            // Always true: if this code is running, the process is alive.
            StatusRow("C. 应用进程运行中", true)
            StatusRow("D. 悬浮猫显示中", catVisible)
            StatusRow("E. 提醒通知权限", postOk)
            // A null last alert result is shown as "无".
            Text(
                "最近一次提醒：${lastAlert ?: "无"}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "已连接却收不到消息？请到通知使用权里检查「通知」「静音」和目标应用的使用范围。",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(16.dp))

            // Assumes the application class is ElneRixApp. The lookup is remembered so it happens
            // once per composition.
            val container = remember { (context.applicationContext as ElneRixApp).container }
            Text("悬浮卡预览", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "调用正式悬浮卡组件展示，不写入数据、不触发提醒。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                // The short and long buttons keep the default withPhone = true, so both append the
                // phone string.
                OutlinedButton(onClick = { showCardPreview(container, longContent = false) }) {
                    Text("短文案")
                }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { showCardPreview(container, longContent = true) }) {
                    Text("长文案")
                }
                Spacer(Modifier.width(8.dp))
                OutlinedButton(onClick = { showCardPreview(container, longContent = false, withPhone = false) }) {
                    Text("无号码")
                }
                Spacer(Modifier.width(8.dp))
                // Closes whatever card the preview buttons opened, because all of them go through
                // the same container.floatingCard.
                OutlinedButton(onClick = { container.floatingCard.dismiss() }) {
                    Text("关闭")
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Builds a sample message from two flags and shows it on the floating card. For example,
 * longContent = false with withPhone = false falls through to the else branch and gives the short
 * text without a number.
 */
private fun showCardPreview(
    container: AppContainer,
    longContent: Boolean,
    withPhone: Boolean = true
) {
    val phone = "电话13800000001"
    // Order matters. The combined long-and-phone case is checked first, so the plain longContent
    // branch is reached only when withPhone is false.
    val text = when {
        longContent && withPhone ->
            ("这是一条较长的正文，用于验证悬浮卡在长内容下的自动换行与卡片内部滚动，" +
            "不会铺满整个屏幕，也不会拦截卡片以外的操作。").repeat(2) + phone
        longContent ->
            ("这是一条较长的正文，用于验证悬浮卡在长内容下的自动换行与卡片内部滚动，" +
            "不会铺满整个屏幕，也不会拦截卡片以外的操作。").repeat(2)
        withPhone -> "招聘司机来一个，随时上车 $phone"
        else -> "招聘司机来一个，随时上车，电话联系微信不回"
    }
    // The same timestamp fills both the time slot and alertedAt, so the two agree.
    val now = System.currentTimeMillis()
    // The first twenty arguments are positional and must follow MessageEntity's constructor order.
    // The text fills two adjacent slots, and alertMode becomes STRONG only for long content.
    val msg = MessageEntity(
        0L,
        null,
        "com.tencent.mm",
        "微信",
        "preview",
        0,
        null,
        now,
        null,
        null,
        "测试群聊",
        "测试发送人",
        null,
        text,
        text,
        "CONFIRMED",
        1,
        "RECRUITMENT",
        false,
        false,
        hasAlerted = true,
        alertedAt = now,
        alertMode = if (longContent) "STRONG" else "NORMAL",
        matchReasons = "预览（非真实通知）",
        isCardDismissed = false,
        dedupReason = null,
    )
    // show takes a list, so the single preview message is wrapped in one.
    container.floatingCard.show(listOf(msg))
}

@Composable
private fun StatusRow(label: String, ok: Boolean) {
    // The label takes weight 1f, which pushes the yes/no text to the right edge and lets a long
    // label wrap.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(1f))
        // True shows "是" in the primary color and false shows "否" in the error color.
        Text(if (ok) "是" else "否", color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
    }
}
