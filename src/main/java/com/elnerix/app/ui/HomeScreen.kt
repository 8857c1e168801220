/*
 * Builds the app's home screen, or hands off entirely to WindHomeScreen when Brand.isWind is set.
 * Otherwise it shows a scrolling column with several parts: a notification-access banner, a
 * swipeable stack of pending messages, an unread count, the floating-cat switch and a list of
 * navigation cards. Data comes from HomeViewModel's pending and unreadCount flows, which are
 * collected with lifecycle awareness, and from CatController.running. Notification-listener access
 * is read once when the screen is first composed and again on every ON_RESUME. Closing a card
 * calls vm.markRead, and the "collapse cards" button sends a request by incrementing
 * RunningState.collapseRequest.
 */
package com.elnerix.app.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elnerix.app.Brand
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.ui.cat.CatController
import com.elnerix.core.parse.PhoneExtractor

/**
 * Each navigation callback is only passed to a card or button click here. In the Wind brand all of
 * them are forwarded unchanged to WindHomeScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    vm: HomeViewModel,
    onOpenHistory: () -> Unit,
    onOpenPermissions: () -> Unit,
    onOpenKeywordRules: () -> Unit,
    onOpenWatchRules: () -> Unit,
    onOpenSound: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenCatAppearance: () -> Unit,
    onOpenAbout: () -> Unit,
) {
    // The early return happens before any state, flow collection or lifecycle observer below is
    // created, so none of them exist for the Wind brand.
    if (Brand.isWind) {
        WindHomeScreen(
            vm = vm,
            onOpenHistory = onOpenHistory,
            onOpenPermissions = onOpenPermissions,
            onOpenKeywordRules = onOpenKeywordRules,
            onOpenWatchRules = onOpenWatchRules,
            onOpenSound = onOpenSound,
            onOpenDiagnostics = onOpenDiagnostics,
            onOpenCatAppearance = onOpenCatAppearance,
            onOpenAbout = onOpenAbout,
        )
        return
    }
    val ctx = LocalContext.current
    val pending by vm.pending.collectAsStateWithLifecycle()
    val unread by vm.unreadCount.collectAsStateWithLifecycle()
    // 每次回到前台重新检查通知读取权限。
    var listenerEnabled by remember { mutableStateOf(isNotificationListenerEnabled(ctx)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner, so a new owner removes the old observer and registers
    // a fresh one. onDispose removes the observer when the screen leaves composition, so it does
    // not outlive the screen. This resume check is what updates the banner after the user comes
    // back from the system settings page.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                listenerEnabled = isNotificationListenerEnabled(ctx)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(Brand.text("招财猫")) }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // The banner only appears while access is off. If startActivity throws, runCatching
            // drops the failure and the tap does nothing.
            if (!listenerEnabled) {
                PermissionBanner(onGrant = {
                    runCatching { ctx.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
                })
                Spacer(Modifier.height(12.dp))
            }

            Text(Brand.text("领养一只招财猫"), style = MaterialTheme.typography.headlineSmall)
            Text(
                "帮你留意工作、生意和关心的人，机会来了，叫你一声。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(20.dp))
            PendingCardStack(messages = pending, vm = vm)
            Spacer(Modifier.height(8.dp))
            // The unread count comes from its own flow, so it can differ from the number of cards
            // in the stack shown above.
            Text(if (unread == 0) "没有待看的消息" else "还有 $unread 条消息没看", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))

            // 桌面悬浮猫开关。
            CatToggle()
            Spacer(Modifier.height(8.dp))

            // The tint passed here only takes effect when SectionButton's title match does not
            // override it; the two rule screens are not matched there.
            SectionButton(
                Brand.text("帮我看着啥"),
                "找工作、找生意，把机会的线索告诉我",
                tint = Color(0xFFF4E4C5),
                onClick = onOpenKeywordRules,
            )
            SectionButton(
                Brand.text("帮我盯着谁"),
                "你在等谁，我就替你留意谁",
                tint = Color(0xFFECE4F4),
                onClick = onOpenWatchRules,
            )
            SectionButton(
                Brand.text("为小猫打开四扇门"),
                "让我收得到消息，也能及时提醒你",
                onClick = onOpenPermissions,
            )
            SectionButton(
                Brand.text("猫仓库"),
                Brand.text("消息和攒下的余粮，都收在这里"),
                onClick = onOpenHistory,
            )
            SectionButton(
                Brand.text("喊你的声音"),
                Brand.text("挑一个小猫叫你的声音"),
                onClick = onOpenSound,
            )
            SectionButton(
                "运行帮助",
                Brand.text("看看小猫是否准备好了"),
                onClick = onOpenDiagnostics,
            )
            SectionButton(
                Brand.text("选一只小猫"),
                Brand.text("挑一只合眼缘的，让它陪着你"),
                onClick = onOpenCatAppearance,
            )
            SectionButton(
                "帮助与关于",
                "用法说明和版本信息",
                onClick = onOpenAbout,
            )

            Spacer(Modifier.height(16.dp))
            // 请求收起小猫卡片：计数加一即发出一次收起请求。
            Button(
                onClick = { RunningState.collapseRequest.value++ },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("收起卡片") }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * The error-container colour makes the missing permission stand out; the caller decides what
 * onGrant does.
 */
@Composable
private fun PermissionBanner(onGrant: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
        ),
    ) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)) {
            Text("还没有开启通知读取", style = MaterialTheme.typography.titleMedium)
            Text(Brand.text("招财猫需要你授权读取系统通知，才能帮你盯着消息。"), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Button(onClick = onGrant) { Text("去开启通知使用权") }
        }
    }
}

/**
 * Shows one message card at a time, with up to two thin strips behind it that hint at the
 * following messages. Horizontal swipes move through the list.
 */
@Composable
fun PendingCardStack(messages: List<MessageEntity>, vm: HomeViewModel) {
    // With nothing pending, an empty card is drawn in the same shape, so the area still shows a
    // card.
    if (messages.isEmpty()) {
        val shape = RoundedCornerShape(24.dp)
        Card(
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = if (Brand.isWind) MaterialTheme.colorScheme.surface else Color(0xFFFFFCF7),
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
        }
        return
    }
    // The stack remembers the shown message by id, not by position. A null or missing id makes
    // indexOfFirst return -1, which coerceAtLeast turns into 0. Example: with ids [5, 7, 9] and
    // currentId 7, index is 1, next is 9 and next2 is null; if 7 is later removed from the list,
    // the stack falls back to the first message.
    var currentId by remember { mutableStateOf<Long?>(null) }
    val index = messages.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
    val current = messages[index]
    val next = messages.getOrNull(index + 1)
    val next2 = messages.getOrNull(index + 2)
    Column {
        Box(modifier = Modifier.fillMaxWidth()) {
            // Box draws its children in order, so the wider-inset, taller next2 strip (18dp inset,
            // 38dp high) sits behind the next strip (9dp, 30dp). The card's top padding of 16dp,
            // 8dp or 0dp lets exactly the strips that exist show above it.
            if (next2 != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp)
                        .height(38.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                )
            }
            if (next != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 9.dp)
                        .height(30.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                )
            }
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (next2 != null) 16.dp else if (next == null) 0.dp else 8.dp)
                    .pointerInput(messages) {
                        // The drag distance is added up across the whole gesture and reset on end
                        // or cancel. A swipe left past 60dp moves to the next message, a swipe
                        // right past 60dp moves back, and nothing happens at either end of the
                        // list. Example: a drag totalling -80dp at index 0 of 3 moves to
                        // messages[1]; a drag of -40dp leaves the card where it is.
                        val swipeThreshold = 60.dp.toPx()
                        var horizontalDrag = 0f
                        detectHorizontalDragGestures(
                            onDragCancel = { horizontalDrag = 0f },
                            onDragEnd = {
                                val latestIndex = messages.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
                                if (horizontalDrag < -swipeThreshold && latestIndex < messages.size - 1) {
                                    currentId = messages[latestIndex + 1].id
                                } else if (horizontalDrag > swipeThreshold && latestIndex > 0) {
                                    currentId = messages[latestIndex - 1].id
                                }
                                horizontalDrag = 0f
                            },
                            onHorizontalDrag = { _, dragAmount ->
                                horizontalDrag += dragAmount
                            },
                        )
                    },
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (Brand.isWind) MaterialTheme.colorScheme.surface else Color.White,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 9.dp),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppIcon(current.sourcePackage)
                        Spacer(Modifier.width(8.dp))
                        Text(current.sourceAppName, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(8.dp))
                        // The badge appears only when dedupCount is non-null, and it shows the raw
                        // count.
                        current.dedupCount?.let { Badge { Text(it.toString()) } }
                        Spacer(Modifier.width(8.dp))
                        Text(Fmt.time(current.deviceReceivedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    if (!current.conversationName.isNullOrBlank()) {
                        Text("群：${current.conversationName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    if (!current.senderName.isNullOrBlank()) {
                        Text("发送人：${current.senderName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(current.body, style = MaterialTheme.typography.bodyLarge)
                    // Phone numbers are pulled from the body on every recomposition and shown
                    // joined with " / ". The line is omitted when none are found.
                    val phones = PhoneExtractor.extractAll(current.body)
                    if (phones.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text("电话：${phones.joinToString(" / ")}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    }
                    val catLabels = categoryLabelsForDisplay(current.categories)
                    if (catLabels.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text("分类：$catLabels", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // The current time is passed in so the dedup text can be relative to now. An
                    // empty result hides the line.
                    val dupInfo = Fmt.dedupInfo(
                        current.dedupFirstAt,
                        current.dedupLastAt,
                        current.dedupCount,
                        current.dedupLastAlertAt,
                        System.currentTimeMillis(),
                    )
                    if (dupInfo.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(dupInfo, color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Closing marks this message read by id. Once pending no longer contains that
                    // id, the lookup above falls back to index 0.
                    MessageActionRow(
                        message = current,
                        onClose = { vm.markRead(current.id) },
                    )
                }
            }
        }
    }
}

/**
 * The colour is chosen by exact title comparison, and it overrides any tint the caller passed. For
 * example, "运行帮助" always gets Color(0xFFE2EBE4). Renaming a title, or changing what Brand.text
 * returns, can silently change that card's colour back to the tint.
 */
@Composable
private fun SectionButton(
    title: String,
    subtitle: String,
    tint: Color = Color(0xFFF2EDE5),
    onClick: () -> Unit,
) {
    val assigned = when {
        title == Brand.text("为小猫打开四扇门") || title == "运行帮助" -> Color(0xFFE2EBE4)
        title == Brand.text("喊你的声音") || title == "帮助与关于" -> Color(0xFFF0E0DA)
        title == Brand.text("选一只小猫") -> Color(0xFFECE4F4)
        else -> tint
    }
    ClayNavigationCard(title = title, subtitle = subtitle, tintColor = assigned, onClick = onClick)
}

/**
 * The switch mirrors CatController.running. Turning it on starts the cat only when overlay
 * permission is already granted. Otherwise it opens this package's overlay-permission settings
 * page and starts nothing, so the switch stays off until the user turns it on again. Turning it
 * off calls CatController.stop.
 */
@Composable
fun CatToggle() {
    val ctx = LocalContext.current
    val running by CatController.running.collectAsStateWithLifecycle()
    Card {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(Brand.text("让小猫在屏幕上陪着你"), style = MaterialTheme.typography.titleMedium)
                Text(Brand.text("卡片15秒后收起；点小猫收起或查看，未读消息仍会记着"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Switch(
                checked = running,
                onCheckedChange = { on ->
                    if (on) {
                        // Settings.canDrawOverlays checks whether this app may draw over other
                        // apps. If opening the settings page throws, runCatching drops the
                        // failure.
                        if (Settings.canDrawOverlays(ctx)) {
                            CatController.start(ctx)
                        } else {
                            runCatching {
                                ctx.startActivity(
                                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")),
                                )
                            }
                        }
                    } else CatController.stop(ctx)
                },
            )
        }
    }
}
