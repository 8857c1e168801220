/*
 * Builds a help screen that opens the brand's help pages in an external browser and, on request,
 * checks a published version record over HTTP. checkWebsiteVersion runs on the IO dispatcher and
 * tries the main release endpoint, then the backup. It hands each attempt to fetchWebsiteVersion,
 * which returns a ready-to-show message instead of throwing for expected outcomes. The composable
 * starts that check in its remembered coroutine scope and keeps the message and a busy flag in
 * remembered state. The busy flag disables the check button until a result arrives.
 */
package com.elnerix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.elnerix.app.Brand
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The fragment is appended to the help URL so callers can jump to a section; the default empty
 * fragment opens the page root. If starting the activity fails, for example when nothing handles
 * the VIEW intent, a long toast is shown instead of crashing.
 */
fun openHelpWebsite(context: Context, fragment: String = "") {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Brand.helpUrl + fragment))
    runCatching { context.startActivity(intent) }.onFailure {
        Toast.makeText(context, "暂时打不开浏览器，请访问 help-site.example", Toast.LENGTH_LONG).show()
    }
}

/** 先走主线路；失败时同一帮助站的备用线路可补上答案。 */
suspend fun checkWebsiteVersion(context: Context): String = withContext(Dispatchers.IO) {
    // Endpoints are tried in order, and index 1 marks the backup so a success can be tagged. Only
    // a result starting with the connected prefix or the package-mismatch prefix ends the loop.
    // Any other message, such as a non-200 status or an oversized body, falls through to the next
    // endpoint and ends in the generic both-lines-failed message.
    listOf(Brand.releaseUrl, Brand.releaseBackupUrl).forEachIndexed { index, endpoint ->
        try {
            val result = fetchWebsiteVersion(context, endpoint)
            if (result.startsWith("网站已接通。")) {
                return@withContext result + if (index == 1) "（已使用同一网站的备用线路）" else ""
            }
            if (result.startsWith("网站版本与")) return@withContext result
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // 任一线路失败，继续尝试备用同源线路或给出本地化说明。
        }
    }
    return@withContext "暂时连不上网站的两条线路，不影响本机提醒。请稍后重试。"
}

private fun fetchWebsiteVersion(context: Context, endpoint: String): String {
    val connection = URL(endpoint).openConnection() as HttpURLConnection
    return try {
        connection.apply {
            // Redirects are not followed, so a 3xx reply is reported as a non-200 response.
            connectTimeout = 4000; readTimeout = 6000; instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
        }
        if (connection.responseCode != 200) return "网站暂未接通（HTTP ${connection.responseCode}），不影响本机提醒。"
        val body = connection.inputStream.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Each read asks for at most enough bytes to reach 64 KiB plus one. After 65,536 bytes
            // the next request length is 1, so an oversized body stops at exactly 65,537 bytes,
            // which the size check below detects.
            while (output.size() <= 64 * 1024) {
                val count = stream.read(buffer, 0, minOf(buffer.size, 64 * 1024 + 1 - output.size()))
                if (count < 0) break
                output.write(buffer, 0, count)
            }
            output.toByteArray()
        }
        // A body of exactly 65,536 bytes passes; only the extra byte from the capped loop triggers
        // this.
        if (body.size > 64 * 1024) return "版本信息过大，已停止读取。"
        val json = JSONObject(String(body, Charsets.UTF_8))
        // Malformed JSON or a missing field throws JSONException, which checkWebsiteVersion
        // catches before moving to the next endpoint.
        if (json.getString("packageName") != context.packageName) return "网站版本与本应用不一致，请从对应栏目查看。"
        val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
        // An equal or lower published versionCode than the installed long version code yields the
        // no-downgrade message.
        val installed = PackageInfoCompat.getLongVersionCode(pkg)
        val latest = json.getLong("versionCode")
        val versionName = json.getString("versionName")
        // Any status other than "preview" counts as a saved baseline, including a missing field,
        // since optString returns an empty string.
        val state = if (json.optString("status") == "preview") "待真机验收" else "已保存可用基线"
        "网站已接通。网站版本：$versionName（$state）。" +
            if (latest > installed) "可在下载页查看新版；不会自动安装。" else "当前版本无需按此版本降级。"
    } finally {
        // Runs on every return path, including the early non-200 and oversize returns.
        connection.disconnect()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebsiteHelpScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty string means no status line is shown.
    val status = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    // Computed once while this composable stays in the composition; a null versionName is shown as
    // empty.
    val currentVersion = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }

    Scaffold(topBar = { TopAppBar(title = { Text(AppVoice.openHelpWebsite) }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(Brand.name, style = MaterialTheme.typography.headlineMedium)
            Text("版本 $currentVersion", style = MaterialTheme.typography.bodySmall)
            Text(
                if (Brand.isWind) "按关键词或应用、群、联系人监测系统通知。重要消息用卡片提醒，符合分类条件的资料安静保存，便于查阅与导出。"
                else "领养一只招财猫，替你留意工作、生意和关心的人。你告诉它看着什么、等着谁；需要提醒的递上卡片，符合分类的资料安静收好。"
            )

            Button(onClick = { openHelpWebsite(context) }, modifier = Modifier.fillMaxWidth()) { Text(AppVoice.openHelpWebsite) }
            // Unlike openHelpWebsite, a failure to open here is ignored silently, with no toast.
            OutlinedButton(onClick = {
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Brand.helpBackupUrl))) }
            }, modifier = Modifier.fillMaxWidth()) { Text("打开备用帮助线路") }
            OutlinedButton(onClick = { openHelpWebsite(context, "#phones") }, modifier = Modifier.fillMaxWidth()) {
                Text(if (Brand.isWind) "监测指南" else "养猫与喂猫教程")
            }
            OutlinedButton(onClick = { openHelpWebsite(context, "#features") }, modifier = Modifier.fillMaxWidth()) { Text(if (Brand.isWind) "功能与隐私说明" else "功能和隐私说明") }
            OutlinedButton(onClick = {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://help-site.example/${Brand.slug}/#download")))
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("下载页和未来版本") }
            OutlinedButton(
                onClick = {
                    checking.value = true
                    scope.launch {
                        // Runs in the composition's scope, so leaving the screen cancels the
                        // check.
                        val result = checkWebsiteVersion(context)
                        // The "version-read" tag is chosen only for the connected prefix; the
                        // package-mismatch message is tagged as "connection-failed".
                        status.value = AppVoice.catToast(
                            result,
                            if (result.startsWith("网站已接通。")) "version-read" else "connection-failed"
                        )
                        checking.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                // 防重复点击：检查中灰显
                enabled = !checking.value,
            ) { Text(if (checking.value) AppVoice.waitingForWebsite else AppVoice.checkWebsiteStatus) }

            // Stays hidden until the first check finishes.
            if (status.value.isNotEmpty()) Text(status.value)

            Text("快速使用", style = MaterialTheme.typography.titleMedium)
            Text(Brand.text(
                "1. 为小猫打开四扇门：读取通知、发送提醒、悬浮显示、后台运行。\n" +
                    "2. 帮我看着啥：用逗号或换行分开关键词；消息正文不需要有逗号。\n" +
                    "3. 帮我盯着谁：选择应用和群／联系人，按通知中实际显示的名称填写。"
            ))
            Text("卡片15秒未操作会整叠收起，未读数保留。单击悬浮标志收起／查看，双击打开或收起设置；拖动可换位置。卡片上拨打进入拨号盘、打开尝试返回来源应用、关闭处理当前一张。")
            Text("来源应用必须允许通知并提供可读取内容；可以关闭它的声音、震动、横幅。本应用的提醒权限及声音震动需要另外开启。")
            Text("消息、规则和分类资料仍保存在手机。本页仅在你点击时访问公开帮助／版本信息；不启用消息上传，也不会自动下载安装。网站访问会产生正常的网络请求。", style = MaterialTheme.typography.bodySmall)
        }
    }
}
