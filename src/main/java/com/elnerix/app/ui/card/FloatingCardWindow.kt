package com.elnerix.app.ui.card

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.elnerix.app.ElneRixApp
import com.elnerix.app.storage.MessageEntity
import com.elnerix.app.ui.Fmt
import com.elnerix.app.ui.dialPhone
import com.elnerix.app.ui.openMessage
import com.elnerix.core.parse.PhoneExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 悬浮卡片：在悬浮窗里一叠展示未读的已提醒消息，一次一张。
 * 15 秒无触摸整叠收起（未读数保留）；每张卡片可拨打、打开来源应用、关闭（处理当前一张：标记已读）。
 */
class FloatingCardWindow(private val context: Context) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val handler = Handler(Looper.getMainLooper())
    private val collapse = Runnable { dismiss() }
    private var root: LinearLayout? = null
    private var stack: List<MessageEntity> = emptyList()
    /** Stored messages are marked read on close; preview messages exist only in memory. */
    private var stored = false

    val isShowing: Boolean get() = root != null

    /** The processor's cards; returns whether the overlay showed them. */
    suspend fun showConfirmed(messages: List<MessageEntity>): Boolean =
        withContext(Dispatchers.Main) { present(messages, stored = true) }

    /** Diagnostics preview of messages held only in memory. */
    fun show(messages: List<MessageEntity>) {
        present(messages, stored = false)
    }

    fun dismiss() {
        handler.removeCallbacks(collapse)
        root?.let { runCatching { windowManager.removeView(it) } }
        root = null
    }

    private fun present(messages: List<MessageEntity>, stored: Boolean): Boolean {
        if (messages.isEmpty() || !Settings.canDrawOverlays(context)) return false
        this.stack = messages
        this.stored = stored
        return runCatching { render() }.isSuccess
    }

    private fun render() {
        val current = stack.firstOrNull() ?: return dismiss()
        val view = root ?: object : LinearLayout(context) {
            // Any touch on the stack restarts the 15 s countdown.
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                restartCollapse()
                return super.dispatchTouchEvent(ev)
            }
        }.also { created ->
            created.orientation = LinearLayout.VERTICAL
            created.setPadding(dp(16), dp(12), dp(16), dp(8))
            created.background = GradientDrawable().apply {
                setColor(Color.rgb(0xFF, 0xFC, 0xF7)); cornerRadius = dp(20).toFloat()
            }
            windowManager.addView(created, layoutParams())
            root = created
        }
        view.removeAllViews()
        view.addView(text("${current.sourceAppName} · ${Fmt.time(current.deviceReceivedAt)}" +
            if (stack.size > 1) "（还有 ${stack.size - 1} 张）" else "", 13f, Color.rgb(0x5C, 0x4E, 0x3C)))
        listOfNotNull(current.conversationName?.let { "群：$it" }, current.senderName?.let { "发送人：$it" })
            .forEach { view.addView(text(it, 13f, Color.rgb(0x5C, 0x4E, 0x3C))) }
        view.addView(text(current.body, 16f, Color.rgb(0x2B, 0x22, 0x18)).apply { maxLines = 8 })
        val actions = LinearLayout(context)
        PhoneExtractor.extractAll(current.body).forEach { phone ->
            actions.addView(button("拨打 $phone") { dialPhone(context, phone) })
        }
        actions.addView(button("打开") { openMessage(context, current) })
        actions.addView(button("关闭") { close(current) })
        view.addView(actions)
        restartCollapse()
    }

    /** Handles the current card: a stored message is marked read, then the next card shows. */
    private fun close(message: MessageEntity) {
        if (stored) {
            val db = (context.applicationContext as ElneRixApp).container.database
            CoroutineScope(Dispatchers.IO).launch { db.messageDao().markRead(message.id) }
        }
        stack = stack.drop(1)
        if (stack.isEmpty()) dismiss() else render()
    }

    private fun restartCollapse() {
        handler.removeCallbacks(collapse)
        handler.postDelayed(collapse, COLLAPSE_MS)
    }

    private fun layoutParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        // Touches outside the card go to the app underneath.
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP
        y = dp(48)
    }

    private fun text(value: String, sizeSp: Float, color: Int) = TextView(context).apply {
        text = value; textSize = sizeSp; setTextColor(color)
    }

    private fun button(label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    companion object {
        const val COLLAPSE_MS = 15_000L
    }
}
