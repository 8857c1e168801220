/*
 * Renders an onboarding screen of four cards. Each card shows yes/no statuses for one phone
 * setting, plus buttons that open the matching system settings page or run a quick test. The
 * status checks are plain function calls made during composition. A lifecycle observer bumps a
 * counter on every resume, and reading that counter forces a recomposition, so the checks run
 * again after the user returns from settings. PermissionCard lays out one card from its title,
 * description, status pairs, optional note and action pairs. Helpers open this app's notification
 * settings and post a test alert on the channel prepared by AlertCoordinator.
 */
package com.elnerix.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.elnerix.app.Brand
import com.elnerix.app.R
import com.elnerix.app.alerts.AlertCoordinator
import com.elnerix.app.ui.cat.CatController

@Composable
/** Contextual onboarding panel: each card teaches only one permission intent. */
fun PermissionsScreen() {
    val context = LocalContext.current
    // Its value is never used for display. It only exists so that incrementing it invalidates this
    // composition.
    var refresh by remember { mutableIntStateOf(0) }
    val listenerConnected by RunningState.listenerConnected.collectAsStateWithLifecycle()
    // Re-check statuses when returning from system settings.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer and the old one is detached.
    // onDispose removes the observer when the screen leaves composition, so it does not outlive
    // the screen.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // Reading the state here subscribes this composable to it. Each ON_RESUME increment therefore
    // recomposes the screen and re-runs the status calls below. Without this read the increment
    // would change nothing on screen.
    @Suppress("UNUSED_EXPRESSION") refresh

    // Registered during composition so the second card's action can launch it later. The result
    // callback stays empty.
    val notifPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* statuses refresh via ON_RESUME */ }

    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = Brand.text("小猫要替你守好消息，需要你打开这四扇门。每扇门都对应一项手机设置，跟着点开就好。"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // remember(context) keeps one lambda instance across the recompositions that refresh
            // causes. The same pattern wraps every card action below.
            OutlinedButton(onClick = remember(context) { { openHelpWebsite(context) } }) {
                Text(Brand.text("查看帮助说明"))
            }
            Text(
                text = DeviceGuidance.description,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))

            // The two statuses come from different sources. The first is a call evaluated at
            // composition. The second is collected from RunningState, so it can change without a
            // resume, for example when the service connects later.
            PermissionCard(
                title = Brand.text("第一扇门：让我收到消息"),
                desc = "让我看看你选的应用发来的消息，找到你关心的内容再提醒你。",
                statuses = listOf(
                    "通知使用权" to isNotificationListenerEnabled(context),
                    "监听服务已连接" to listenerConnected,
                ),
                actions = listOf(
                    "去设置" to remember(context) {
                        {
                            // runCatching absorbs the exception startActivity throws when no
                            // activity handles the intent. A tap then does nothing instead of
                            // crashing the screen.
                            runCatching {
                                context.startActivity(
                                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                                )
                            }
                        }
                    },
                ),
                note = Brand.text("已连接也可能收不到消息。在「通知使用权」里勾选「通知」和「静音」：这里的静音是允许读取其他应用的静音消息，不会让小猫的强提醒静音。再检查「设置通知使用范围」是否允许微信等目标应用。"),
            )

            PermissionCard(
                title = Brand.text("第二扇门：让我提醒你"),
                desc = "找到你要的消息时，我才能通知你。",
                statuses = listOf(
                    "通知权限" to hasPostNotificationsPermission(context),
                    "通知渠道已开启" to isAlertChannelEnabled(context),
                ),
                actions = listOf(
                    (if (Build.VERSION.SDK_INT >= 33 && !hasPostNotificationsPermission(context))
                        "申请权限" else "去设置") to remember(context, notifPermLauncher) {
                        {
                            // This repeats the label's condition at click time. On API 33+ without
                            // the permission it shows the runtime permission request. Otherwise it
                            // opens the app notification page, where a disabled channel can be
                            // switched back on. Keying remember on the launcher keeps the lambda
                            // tied to the current launcher instance.
                            if (Build.VERSION.SDK_INT >= 33 && !hasPostNotificationsPermission(context)) {
                                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                openAppNotificationSettings(context)
                            }
                        }
                    },
                    "发送测试提醒" to remember(context) {
                        {
                            // The toast text follows the returned flag. A false result means
                            // posting was skipped or threw, and the toast then suggests enabling
                            // the permission.
                            val ok = sendTestNotification(context)
                            Toast.makeText(
                                context,
                                if (ok) "已发送测试提醒，请看通知栏" else "发送失败，请先开启通知权限",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    },
                ),
                note = Brand.text("这里设置的是小猫怎样提醒你，与上面的读取消息不同。想要强提醒响铃，请关闭「静默通知」，开启铃声、振动。「允许打扰」开启后，手机处于免打扰时也允许小猫提醒；它不会替你开启免打扰。声音仍受手机音量和系统设置影响。"),
            )

            // Only one status here. The note parameter is left out, so this card shows no note
            // block.
            PermissionCard(
                title = Brand.text("第三扇门：让我待在屏幕上"),
                desc = Brand.text("允许小猫待在屏幕角落，有你关心的消息时弹出小卡片。"),
                statuses = listOf("悬浮窗许可" to isOverlayGranted(context)),
                actions = listOf(
                    "去设置" to remember(context) {
                        {
                            // The package: URI makes the overlay settings screen open on this
                            // app's own entry rather than the full app list.
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:${context.packageName}"),
                                    ),
                                )
                            }
                        }
                    },
                    Brand.text("测试悬浮猫") to remember(context) {
                        {
                            // The permission is checked again on click, because the status shown
                            // was computed at the last composition. CatController.start is reached
                            // only when the check passes.
                            if (isOverlayGranted(context)) {
                                CatController.start(context)
                                Toast.makeText(context,
                                    Brand.text("小猫已出现，看屏幕角落"),
                                    Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "请先开启悬浮窗许可",
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                ),
            )

            // The note text comes from DeviceGuidance.background rather than an inline string.
            PermissionCard(
                title = Brand.text("第四扇门：让我安心守着"),
                desc = Brand.text("让手机少限制小猫在后台工作。"),
                statuses = listOf("电池优化已豁免" to isBatteryOptimizationExempt(context)),
                actions = listOf(
                    "去设置" to remember(context) {
                        {
                            runCatching {
                                context.startActivity(
                                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                                )
                            }
                        }
                    },
                ),
                note = DeviceGuidance.background,
            )
        }
    }
}

/** One permission concept with its own explanation and system-settings action. */
@Composable
private fun PermissionCard(
    title: String,
    desc: String,
    statuses: List<Pair<String, Boolean>>,
    actions: List<Pair<String, () -> Unit>>,
    note: String? = null,
) {
    // Card order inside the column is fixed: title, description, status rows, optional note, then
    // buttons.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                desc,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            // Each pair becomes one row. weight(1f) lets the label take the remaining width, which
            // pushes 是 or 否 to the right edge. true is drawn in the primary color and false in the
            // error color.
            statuses.forEach { (label, ok) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        label,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = if (ok) "是" else "否",
                        color = if (ok) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // A null note skips both the spacer and the text, so a card without a note has no
            // extra gap.
            if (note != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    note,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The first action becomes the filled Button and every later one an OutlinedButton,
            // with a 6dp gap before each later button. On the second card, for example, 申请权限 or
            // 去设置 is filled and 发送测试提醒 is outlined. An empty list leaves only the 8dp spacer
            // above.
            actions.forEachIndexed { index, (label, action) ->
                if (index > 0) Spacer(Modifier.height(6.dp))
                if (index == 0) {
                    Button(onClick = action, modifier = Modifier.fillMaxWidth()) { Text(label) }
                } else {
                    OutlinedButton(onClick = action, modifier = Modifier.fillMaxWidth()) {
                        Text(label)
                    }
                }
            }
        }
    }
}

/** Open this app's notification settings page (where users toggle alerts on). */
private fun openAppNotificationSettings(context: Context) {
    // EXTRA_APP_PACKAGE names this app, so the settings screen opens on its own notification page.
    val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    // A missing settings activity is absorbed here, so the button simply does nothing.
    runCatching { context.startActivity(i) }
}

/** Post a one-off test alert; returns false if notifications are blocked. */
private fun sendTestNotification(context: Context): Boolean {
    // Returning early means no notification is built or posted. The caller then shows the failure
    // toast.
    if (!hasPostNotificationsPermission(context) || !isAlertChannelEnabled(context)) return false
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Called before posting. On Android 8+ a notification whose channel ID is not registered is
    // not shown, so the ID on the next line must match a channel registered by this point.
    AlertCoordinator(context).ensureDefaultChannel()
    // The test alert goes to the default channel, so it uses that channel's sound and importance
    // settings.
    val n = NotificationCompat.Builder(context, AlertCoordinator.CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(Brand.text("招财猫测试提醒"))
        .setContentText("能收到这条，说明提醒通知权限和渠道都正常")
        .setAutoCancel(true)
        .build()
    return try {
        // A fixed ID means repeated test taps replace the previous test notification instead of
        // stacking. Any exception notify throws is caught and reported to the caller as false.
        nm.notify(9999, n)
        true
    } catch (e: Exception) {
        false
    }
}
