/*
 * Robolectric tests that drive MainActivity through its Compose semantics tree: navigation, the
 * home card, keyword and watch rule forms, history search, cat size, materials and export, tone
 * choice, the permissions guide and the about screen's version check. back presses the dispatcher
 * and then idles. shows asserts that every given text is on screen. fieldShows looks for an
 * editable field holding a value. message() builds an already-alerted entity whose notificationKey
 * is its body, so that each inserted text is a separate message.
 */
package com.elnerix.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.elnerix.app.alerts.AlertCoordinator
import com.elnerix.app.storage.linkMaterial
import com.elnerix.app.storage.toEntity
import com.elnerix.core.model.KeywordRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.elnerix.core.model.AlertDecision
import com.elnerix.core.model.AlertMode
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowSettings
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.ui.RunningState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J4–J13 through the screens as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp-mdpi")
class ScreensTest {
    @get:Rule val fresh = FreshProcess()
    private val app get() = RuntimeEnvironment.getApplication() as ElneRixApp
    private val db get() = app.container.database

    private fun launch() = launchMain()

    /**
     * Idling after the back press lets the screen change finish before the next lookup.
     */
    private fun ComponentActivity.back() { onBackPressedDispatcher.onBackPressed(); idle() }

    private fun ComponentActivity.shows(vararg wanted: String) {
        val now = texts(this)
        wanted.forEach { assertTrue("'$it' in $now", now.contains(it)) }
    }

    private fun fieldShows(a: ComponentActivity, value: String) =
        semanticsNodes(a).any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == value }

    @Test
    fun everyRouteOpensFromItsEntry() {
        val a = launch()
        // Each pair is an entry on the home screen and a title its screen must show. The home-only
        // text 收起卡片 must be gone, which shows that navigation really left home.
        listOf(
            "帮我看着啥" to "关键词提醒", "帮我盯着谁" to "盯应用", "为小猫打开四扇门" to "第一扇门：让我收到消息",
            "猫仓库" to "历史消息", "喊你的声音" to "提醒时播放的声音", "运行帮助" to "诊断",
            "选一只小猫" to "小猫外观", "帮助与关于" to "检查网站版本",
        ).forEach { (entry, title) ->
            clickText(a, entry)
            a.shows(title)
            assertFalse(texts(a).contains("收起卡片"))
            a.back()
        }
        // The add forms sit one level below their list, so two backs return home.
        clickText(a, "帮我看着啥"); clickText(a, "+ 添加一条关键词提醒"); a.shows("添加关键词提醒"); a.back(); a.back()
        clickText(a, "帮我盯着谁"); clickText(a, "新增一条盯应用"); a.shows("新增盯应用"); a.back(); a.back()
        clickText(a, "猫仓库"); clickText(a, Brand.text("小猫攒下的余粮")); a.shows("分类资料")
    }

    @Test
    fun homeCardCloseMarksReadAndCollapseMovesTaskBack() {
        val id = runBlocking { db.messageDao().insert(message("招聘司机 13800138000")) }
        val a = launch()
        waitUntil(what = { texts(a) }) { texts(a).contains("招聘司机 13800138000") }
        a.shows("还有 1 条消息没看", "拨打")
        // The count badge must not show a literal "null".
        assertFalse("no count, no badge", texts(a).contains("null"))
        clickText(a, "关闭")
        waitUntil { texts(a).contains("没有待看的消息") }
        // Closing the card also marks the message read in the database.
        assertTrue(runBlocking { db.messageDao().byId(id) }!!.isRead)

        clickText(a, "收起卡片")
        // Collapsing sends the task to the back and leaves collapseRequest at 0 afterwards.
        waitUntil { shadowOf(a).isTaskMovedToBack }
        assertEquals(0L, RunningState.collapseRequest.value)
    }

    @Test
    fun keywordRuleFormChecksAndSaves() {
        runBlocking { db.messageDao().insert(message("招聘")) } // the picker offers apps that sent messages
        val a = launch()
        clickText(a, "帮我看着啥")
        clickText(a, "+ 添加一条关键词提醒")
        clickText(a, "保存这条关键词提醒")
        // Saving without a source app is refused with a prompt on screen.
        a.shows("请先选择来源应用")

        clickText(a, "选择来源应用（必填）")
        waitUntil { texts(a).contains("微信") }
        clickText(a, "微信")
        // The full-width comma separates the keywords, so the rule stores two of them, shown
        // joined by 、.
        typeInto(a, "关键词（用逗号、顿号或换行分隔）", "招聘，司机")
        clickText(a, "保存这条关键词提醒")
        waitUntil { texts(a).contains("已设置 1 条，开启 1 条") }
        a.shows("条件：招聘、司机")

        // The newer rule lists first; switched off, it keeps its card and no longer keeps messages.
        val second = runBlocking { db.keywordRuleDao().insert(KeywordRule(id = 0, appPackage = "com.tencent.mm", keywords = listOf("开会")).toEntity(createdAt = 5L)) }
        waitUntil { texts(a).contains("已设置 2 条，开启 2 条") }
        // The first toggle on screen belongs to the rule listed first, the one just inserted, so
        // this click turns that rule off.
        semanticsNodes(a).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { texts(a).contains("已设置 2 条，开启 1 条") }
        a.shows("com.tencent.mm（已停用）", "条件：开会")
        // With the 开会 rule off, a message that matches only it isn't kept, while one that matches
        // the first rule is.
        post("com.tencent.mm", { setContentText("明天开会") })
        post("com.tencent.mm", { setContentText("招聘司机") })
        waitUntil { runBlocking { db.messageDao().all() }.any { it.body == "招聘司机" } }
        // This is checked only after the other post has been stored, so a missing row doesn't just
        // mean the pipeline is still running.
        assertFalse(runBlocking { db.messageDao().all() }.any { it.body == "明天开会" })

        // Saved again from its edit screen, it stays off and keeps its creation time.
        semanticsNodes(a).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "编辑" } == true }
            .parent!!.config[SemanticsActions.OnClick].action!!.invoke()
        // The edit label's clickable parent opens the form, which is ready once the keyword field
        // shows 开会.
        waitUntil { fieldShows(a, "开会") }
        clickText(a, "保存这条关键词提醒")
        waitUntil { texts(a).contains("已设置 2 条，开启 1 条") }
        // Saving from the edit screen must neither turn the rule back on nor reset createdAt to
        // the save time.
        assertEquals(false to 5L, runBlocking { db.keywordRuleDao().byId(second) }!!.let { it.enabled to it.createdAt })
    }

    @Test
    fun watchRuleNeedsTheGroupName() {
        runBlocking { db.messageDao().insert(message("招聘")) }
        val a = launch()
        clickText(a, "帮我盯着谁")
        clickText(a, "新增一条盯应用")
        clickText(a, "选择来源应用")
        waitUntil { texts(a).contains("微信") }
        clickText(a, "微信")
        // Choosing the group scope makes the group name required, so the first save is refused.
        clickText(a, "盯某个群的全部消息")
        clickText(a, "保存")
        a.shows("请填写群名称")
        typeInto(a, "群名称（应用里显示的名字）", "司机群")
        clickText(a, "保存")
        waitUntil { runBlocking { db.watchRuleDao().active() }.singleOrNull()?.groupName == "司机群" }

        // Switched off and saved again from its edit screen, it stays off and keeps its creation time.
        val rule = runBlocking { db.watchRuleDao().active() }.single()
        // The rule is turned off directly in the database, and the edit screen must keep that
        // state when saving.
        runBlocking { db.watchRuleDao().setEnabled(rule.id, false) }
        clickText(a, "编辑")
        waitUntil { fieldShows(a, "司机群") }
        clickText(a, "保存")
        // The return to the list is detected by the 编辑 button showing again.
        waitUntil { texts(a).contains("编辑") }
        assertEquals(false to rule.createdAt, runBlocking { db.watchRuleDao().byId(rule.id) }!!.let { it.enabled to it.createdAt })
    }

    @Test
    fun historyListsAndSearches() {
        runBlocking {
            db.messageDao().insert(message("招聘司机"))
            db.messageDao().insert(message("出租房屋"))
        }
        val a = launch()
        clickText(a, "猫仓库")
        waitUntil { texts(a).containsAll(listOf("招聘司机", "出租房屋")) }
        // The search narrows the list to bodies containing the query.
        typeInto(a, "搜索", "出租")
        a.shows("出租房屋")
        assertFalse(texts(a).contains("招聘司机"))
    }

    @Test
    fun catSizeIsSaved() {
        val a = launch()
        clickText(a, "选一只小猫")
        val version = RunningState.catAppearanceVersion.value
        // Choosing 72dp stores the size and raises catAppearanceVersion by exactly one, the value
        // the floating cat watches to rebuild.
        clickText(a, "72dp")
        assertEquals(72, SettingsStore(app).catSizeDp)
        assertEquals(version + 1, RunningState.catAppearanceVersion.value)
    }

    @Test
    fun materialsShowExportDeleteAndCategoriesGrow() {
        val id = runBlocking {
            // linkMaterial attaches the message to a material, so the category list has an entry
            // to open.
            db.messageDao().insert(message("招聘司机 13800138000").copy(categories = "RECRUITMENT")).also { db.linkMaterial(it) }
        }
        val a = launch()
        clickText(a, "猫仓库")
        clickText(a, Brand.text("小猫攒下的余粮"))
        clickText(a, "招聘")
        waitUntil { texts(a).contains("招聘司机 13800138000") }
        clickText(a, "招聘司机 13800138000")
        waitUntil { texts(a).contains("来源记录（1 条）") }
        a.shows("发送人：张三")

        clickText(a, "导出")
        // Export opens a create-document picker. The test answers it with a file in the cache
        // directory and waits for the message text to be written there.
        waitUntil { shadowOf(a).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val file = File(app.cacheDir, "export.csv")
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { file.exists() && file.readText().contains("招聘司机 13800138000") }

        clickText(a, "删除")
        clickText(a, "删除") // the confirmation
        waitUntil { runBlocking { db.materialDao().count() } == 0 }
        // Deleting the material also removes the message it was built from.
        assertNull(runBlocking { db.messageDao().byId(id) })

        clickText(a, "管理分类")
        clickText(a, "添加类别")
        typeInto(a, "类别名称", "二手车")
        typeInto(a, "收集词", "二手车，过户")
        clickText(a, "保存")
        clickText(a, "收起")
        a.shows("二手车")
        // The full-width comma splits the collect words, and the catalog stores the new category
        // with both words in order.
        assertTrue(CategoryCatalog(app).definitions().any { it.name == "二手车" && it.keywords == listOf("二手车", "过户") })
    }

    @Test
    fun pickedToneIsStoredAndAlertChannelsUseIt() {
        val a = launch()
        clickText(a, "喊你的声音")
        clickText(a, "自定义音频")
        val picker = shadowOf(a).nextStartedActivityForResult
        // A 16-byte file is enough here, because only the picked URI is stored.
        val tone = File(app.filesDir, "tone.ogg").apply { writeBytes(ByteArray(16)) }
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(tone)))
        idle()
        assertEquals(Uri.fromFile(tone).toString(), SettingsStore(app).soundUri)
        a.shows("更换音频文件")

        val channel = AlertCoordinator(app).channelIdFor(AlertDecision(emptyList(), AlertMode.STRONG, true, true, true))
        // With a custom tone, the strong channel id gets a suffix after its flags, so it differs
        // from the channel without that tone; Android doesn't let a channel's sound change once
        // the channel exists.
        assertTrue(channel.startsWith("elnerix_alerts_v3_strong_s1_v1_"))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(Uri.fromFile(tone), manager.getNotificationChannel(channel).sound)

        clickText(a, "默认提示音")
        // Choosing the default sound clears the stored URI.
        assertNull(SettingsStore(app).soundUri)
    }

    @Test
    fun permissionsGuideShowsLiveStatusesAndTests() {
        ShadowSettings.setCanDrawOverlays(true)
        val a = launch()
        clickText(a, "为小猫打开四扇门")
        a.shows("第二扇门：让我提醒你", "第三扇门：让我待在屏幕上", "第四扇门：让我安心守着")
        assertEquals("否", statusOf(a, "通知使用权"))
        assertEquals("是", statusOf(a, "悬浮窗许可"))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        clickText(a, "发送测试提醒")
        // Without POST_NOTIFICATIONS the test alert posts nothing; once it is granted, a second
        // click posts exactly one.
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        clickText(a, "发送测试提醒")
        assertEquals(1, notifications.allNotifications.size)

        clickText(a, Brand.text("测试悬浮猫"))
        // The test-cat button turns the cat setting on and starts FloatingCatService.
        assertTrue(SettingsStore(app).catEnabled)
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.any { it.component!!.className.endsWith("FloatingCatService") })
    }

    @Test
    fun aboutShowsVersionAndChecksTheBackupLine() {
        // Two local servers on free ports: the primary answers 503 and the backup returns version
        // JSON, and system properties point the app at each of them.
        val primary = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val backup = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        primary.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        backup.createContext("/") { ex ->
            val body = """{"packageName":"com.elnerix.app","versionCode":99,"versionName":"0.2.0","status":"preview"}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        primary.start(); backup.start()
        System.setProperty("elnerix.primarySite", "http://127.0.0.1:${primary.address.port}")
        System.setProperty("elnerix.backupSite", "http://127.0.0.1:${backup.address.port}")
        try {
            val a = launch()
            clickText(a, "帮助与关于")
            a.shows("招财猫")
            assertTrue(texts(a).any { it.contains("0.1.24") })
            clickText(a, "检查网站版本")
            waitUntil(what = { texts(a) }) { texts(a).any { it.contains("网站版本：0.2.0") } }
            // Since the primary failed, the result must name the backup line along with the note
            // that a newer version can be viewed.
            assertTrue(texts(a).any { it.contains("可在下载页查看新版") && it.contains("备用线路") })
        } finally {
            // The properties are reset and both servers stopped in finally, so later tests never
            // reach these servers.
            System.setProperty("elnerix.primarySite", "http://127.0.0.1:9")
            System.setProperty("elnerix.backupSite", "http://127.0.0.1:9")
            primary.stop(0); backup.stop(0)
        }
    }

    /**
     * Each message is stored as alerted in NORMAL mode, at the current device time.
     */
    private fun message(body: String) = MessageEntity(
        rawId = null, sourcePackage = "com.tencent.mm", sourceAppName = "微信", notificationKey = body,
        notificationId = 1, tag = null, deviceReceivedAt = System.currentTimeMillis(), postTime = null, messageTime = null,
        conversationName = null, senderName = "张三", senderId = null, rawText = body, body = body,
        reliability = "PROBABLE", parserVersion = 1, categories = null, hasAlerted = true, alertedAt = 1, alertMode = "NORMAL",
        matchReasons = null, dedupReason = null,
    )
}
