package com.elnerix.app

import androidx.activity.ComponentActivity
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.ui.RunningState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
    private val app get() = RuntimeEnvironment.getApplication() as ElneRixApp
    private val db get() = app.container.database

    private fun launch() = launchMain()

    private fun ComponentActivity.back() { onBackPressedDispatcher.onBackPressed(); idle() }

    private fun ComponentActivity.shows(vararg wanted: String) {
        val now = texts(this)
        wanted.forEach { assertTrue("'$it' in $now", now.contains(it)) }
    }

    @Test
    fun everyRouteOpensFromItsEntry() {
        val a = launch()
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
        clickText(a, "关闭")
        waitUntil { texts(a).contains("没有待看的消息") }
        assertTrue(runBlocking { db.messageDao().byId(id) }!!.isRead)

        clickText(a, "收起卡片")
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
        a.shows("请先选择来源应用")

        clickText(a, "选择来源应用（必填）")
        waitUntil { texts(a).contains("微信") }
        clickText(a, "微信")
        typeInto(a, "关键词（用逗号、顿号或换行分隔）", "招聘，司机")
        clickText(a, "保存这条关键词提醒")
        waitUntil { texts(a).contains("已设置 1 条，开启 1 条") }
        a.shows("条件：招聘、司机")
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
        clickText(a, "盯某个群的全部消息")
        clickText(a, "保存")
        a.shows("请填写群名称")
        typeInto(a, "群名称（应用里显示的名字）", "司机群")
        clickText(a, "保存")
        waitUntil { runBlocking { db.watchRuleDao().active() }.singleOrNull()?.groupName == "司机群" }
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
        typeInto(a, "搜索", "出租")
        a.shows("出租房屋")
        assertFalse(texts(a).contains("招聘司机"))
    }

    @Test
    fun catSizeIsSaved() {
        val a = launch()
        clickText(a, "选一只小猫")
        val version = RunningState.catAppearanceVersion.value
        clickText(a, "72dp")
        assertEquals(72, SettingsStore(app).catSizeDp)
        assertEquals(version + 1, RunningState.catAppearanceVersion.value)
    }

    private fun message(body: String) = MessageEntity(
        rawId = null, sourcePackage = "com.tencent.mm", sourceAppName = "微信", notificationKey = body,
        notificationId = 1, tag = null, deviceReceivedAt = System.currentTimeMillis(), postTime = null, messageTime = null,
        conversationName = null, senderName = "张三", senderId = null, rawText = body, body = body,
        reliability = "PROBABLE", parserVersion = 1, categories = null, hasAlerted = true, alertedAt = 1, alertMode = "NORMAL",
        matchReasons = null, dedupReason = null,
    )
}
