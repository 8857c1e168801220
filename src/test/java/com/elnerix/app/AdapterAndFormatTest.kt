/*
 * Unit tests for how NotificationAdapter splits a NotificationSnapshot into conversation, sender
 * and body, and for Fmt's wording of labels, dedup info and durations. snapshot fixes every
 * constructor argument except text, title, group flag and messages. senderAndBody parses with the
 * app name 微信 and reduces the result to a triple.
 */
package com.elnerix.app

import com.elnerix.app.capture.NotificationAdapter
import com.elnerix.app.capture.NotificationSnapshot
import com.elnerix.app.capture.SnapshotMessage
import com.elnerix.app.ui.Fmt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a snapshot is read into a message, and the wording the screens show. */
class AdapterAndFormatTest {
    private fun snapshot(text: String?, title: String? = "司机群", group: Boolean? = null, messages: List<SnapshotMessage> = emptyList()) =
        NotificationSnapshot("com.tencent.mm", "k", 1, null, 5, 6, title, text, null, null, null, null, null, null, null,
            group, false, true, 0, emptyList(), messages)

    private fun senderAndBody(s: NotificationSnapshot) =
        NotificationAdapter.parse(s, "微信")!!.message.let { Triple(it.conversationName, it.senderName, it.body) }

    @Test
    fun senderSplitAndItsExceptions() {
        // The leading bracketed count is dropped, and the text splits at the full-width colon; the
        // title becomes the conversation.
        assertEquals(Triple("司机群", "张三", "招聘司机"), senderAndBody(snapshot("[3条]张三：招聘司机")))
        // The colon in a time of day or a URL does not split the text, so the title stands as the
        // sender.
        assertEquals(Triple(null, "司机群", "12:30 开会"), senderAndBody(snapshot("12:30 开会")))
        assertEquals(Triple(null, "司机群", "https://a.example"), senderAndBody(snapshot("https://a.example")))
        // Known not to be a group: the whole text is the body and the title the sender.
        assertEquals(Triple(null, "张三", "李四: 你好"), senderAndBody(snapshot("李四: 你好", title = "张三", group = false)))
        // A title equal to the app name names nobody.
        assertEquals(Triple(null, null, "你好"), senderAndBody(snapshot("你好", title = "微信")))
        // Blank text with no title gives no message at all.
        assertNull(NotificationAdapter.parse(snapshot(" ", title = null), "微信"))

        val msgs = listOf(SnapshotMessage("甲", "第一条", 10), SnapshotMessage(null, "第二条", 0))
        // With a message list, the body comes from the last entry, and notificationPostTime comes
        // from the snapshot's fifth argument, 5.
        val parsed = NotificationAdapter.parse(snapshot(null, group = true, messages = msgs), "微信")!!
        assertEquals("第二条", parsed.message.body)
        assertNull("a group message without sender keeps none", parsed.message.senderName)
        assertEquals(5L, parsed.technicalSignature.notificationPostTime)
        assertEquals(2, NotificationAdapter.individualMessages(snapshot(null, messages = msgs)).size)
    }

    @Test
    fun categoryLabelsAndDedupWording() {
        assertEquals("二手车、招聘、X", Fmt.categoryLabels("USER_1,RECRUITMENT,X", mapOf("USER_1" to "二手车")))
        assertEquals("", Fmt.dedupInfo(null, null, 0, null, 0))
        assertEquals("首次出现", Fmt.dedupInfo(null, null, 1, null, 0))
        // 7,500,000 ms is about 2.08 hours, shown as a whole 2 hours.
        assertEquals("重复第 3 次出现 · 距上次提醒 2 小时", Fmt.dedupInfo(null, null, 3, 0, 7_500_000))
        assertEquals("刚刚", Fmt.duration(-5))
        assertEquals("3 天", Fmt.duration(3 * 86_400_000L))
    }
}
