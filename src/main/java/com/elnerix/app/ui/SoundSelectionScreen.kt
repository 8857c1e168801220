/*
 * Shows a settings screen for the reminder sound, choosing between the default notification tone
 * and an audio document picked by the user. The choice is stored as a URI string in
 * settingsStore.soundUri, where null means default. The two local states, useCustom and customUri,
 * start from that stored value and are kept in step with it by the picker callback and the default
 * chip. The preview button plays whichever source is selected once through MediaPlayer, and small
 * private composables supply the bar and button labels.
 */
package com.elnerix.app.ui

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elnerix.app.Brand
import com.elnerix.app.ElneRixApp

/**
 * 自定义提醒音：默认提示音或用户从文件管理器选择的音频。
 * 选择后保存 URI（含持久化读取权限）。
 */
@Composable
fun SoundSettingsScreen() {
    val context = LocalContext.current
    // remember keeps the store lookup from repeating on recomposition; the cast assumes the
    // application object is an ElneRixApp.
    val settings = remember { (context.applicationContext as ElneRixApp).container.settingsStore }
    // The store is read only here, so every later change must update both the store and these
    // states for the UI to follow.
    var useCustom by remember { mutableStateOf(settings.soundUri != null) }
    var customUri by remember { mutableStateOf(settings.soundUri) }

    // OpenDocument hands back null when the user cancels, and then nothing changes.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            // takePersistableUriPermission throws if the provider grants no persistable access;
            // that failure is ignored and the URI is still saved.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            settings.soundUri = uri.toString()
            customUri = uri.toString()
            useCustom = true
        }
    }

    Scaffold(topBar = { topBarContent() }) { pad ->
        Column(modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp)) {
            Text("提醒时播放的声音", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))

            // 默认 / 自定义 互斥选择
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilterChip(
                    selected = !useCustom,
                    onClick = { useCustom = false; settings.soundUri = null; customUri = null },
                    label = { defaultChipLabel() },
                )
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    selected = useCustom,
                    onClick = {
                        if (customUri == null) pickAudio.launch(arrayOf("audio/*")) else useCustom = true
                    },
                    label = { customChipLabel() },
                )
            }

            Spacer(Modifier.height(12.dp))
            // This button always opens the picker, filtered to audio MIME types, so a saved file
            // can be replaced.
            OutlinedButton(
                onClick = { pickAudio.launch(arrayOf("audio/*")) },
                modifier = Modifier.fillMaxWidth(),
            ) { pickButtonLabel(customUri = customUri) }

            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { preview(context, if (useCustom) customUri else null) },
                modifier = Modifier.fillMaxWidth(),
            ) { previewButtonLabel() }

            Spacer(Modifier.height(8.dp))
            Text(
                "声音最终服从系统音量与免打扰。音频文件失效时会回退到默认提示音。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// 试听一次，播放完毕后释放播放器
private fun preview(context: Context, customUri: String?) {
    runCatching {
        // MediaPlayer.create returns null when the source cannot be prepared, hence the safe
        // calls; runCatching swallows any exception thrown here.
        val mp = if (customUri != null) {
            MediaPlayer.create(context, Uri.parse(customUri))
        } else {
            MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        // The player is released in its own completion callback, since nothing else keeps a
        // reference to it.
        mp?.setOnCompletionListener { it.release() }
        mp?.start()
    }
}

/**
 * TopAppBar is an experimental Material 3 API and needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun topBarContent() = TopAppBar(title = { Text(Brand.text("喊你的声音")) })

@Composable
private fun defaultChipLabel() = Text("默认提示音")

@Composable
private fun customChipLabel() = Text("自定义音频")

@Composable
private fun pickButtonLabel(customUri: String?) =
    Text(if (customUri == null) "选择音频文件" else "更换音频文件")

@Composable
private fun previewButtonLabel() = Text("试听")
