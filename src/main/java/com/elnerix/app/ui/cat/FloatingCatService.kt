package com.elnerix.app.ui.cat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.elnerix.app.ElneRixApp
import com.elnerix.app.MainActivity
import com.elnerix.app.R
import com.elnerix.app.storage.PendingCardPolicy
import com.elnerix.app.ui.RunningState
import com.elnerix.app.watchdog.startSpecialUseForeground
import com.elnerix.assets.ElneRixSpriteView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * 悬浮猫前台服务：在保存的位置以保存的外观显示小猫与未读气泡。
 * 单击显示／收起卡片，双击打开设置（设置在前台时请求收起），拖动换位置并保存。
 */
class FloatingCatService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var windowManager: WindowManager
    private var catView: FrameLayout? = null
    /** The last unread count, shown again when the cat is rebuilt. */
    private var unreadCount = 0
    private val container get() = (application as ElneRixApp).container

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        runCatching { startForegroundCompat() }
        // Without the overlay permission there is nothing to show.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (catView == null) {
            showCat()
            scope.launch { container.database.messageDao().observeUnreadCount().collect { updateBubble(it) } }
            // Each appearance change rebuilds the cat with the saved settings.
            scope.launch { RunningState.catAppearanceVersion.drop(1).collect { removeCat(); showCat() } }
        }
        return START_STICKY
    }

    private fun showCat() {
        val settings = container.settingsStore
        val sprite = ElneRixSpriteView(this).apply {
            theme = settings.catTheme
            displaySizeDp = settings.catSizeDp
            catOpacity = settings.catOpacity
        }
        val bubble = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 11f
            setPadding(dp(5), 0, dp(5), 0)
            background = GradientDrawable().apply { setColor(Color.rgb(0xD3, 0x2F, 0x2F)); cornerRadius = dp(9).toFloat() }
            visibility = View.GONE
        }
        val view = FrameLayout(this).apply {
            addView(sprite)
            addView(bubble, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // -1 means never moved: the cat starts near the right edge.
            x = settings.catX.takeIf { it >= 0f }?.toInt() ?: (resources.displayMetrics.widthPixels - dp(settings.catSizeDp + 16))
            y = settings.catY.takeIf { it >= 0f }?.toInt() ?: dp(160)
        }
        view.setOnTouchListener(CatTouch(params))
        windowManager.addView(view, params)
        catView = view
        updateBubble(unreadCount)
        CatController.running.value = true
        RunningState.catVisible.value = true
    }

    private fun updateBubble(unread: Int) {
        unreadCount = unread
        val bubble = catView?.getChildAt(1) as? TextView ?: return
        bubble.text = if (unread > 99) "99+" else unread.toString()
        bubble.visibility = if (unread > 0) View.VISIBLE else View.GONE
    }

    private fun removeCat() {
        catView?.let { runCatching { windowManager.removeView(it) } }
        catView = null
        CatController.running.value = false
        RunningState.catVisible.value = false
    }

    /** Tap toggles the cards, double tap opens or collapses the settings, drag moves the cat. */
    private inner class CatTouch(private val params: WindowManager.LayoutParams) : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var dragging = false
        private val gestures = GestureDetector(this@FloatingCatService, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean { toggleCards(); return true }
            override fun onDoubleTap(e: MotionEvent): Boolean { toggleSettings(); return true }
        })

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY; startX = params.x; startY = params.y; dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    if (dragging || dx * dx + dy * dy > dp(8) * dp(8)) {
                        dragging = true
                        params.x = startX + dx.toInt(); params.y = startY + dy.toInt()
                        runCatching { windowManager.updateViewLayout(view, params) }
                    }
                }
                MotionEvent.ACTION_UP -> if (dragging) {
                    container.settingsStore.catX = params.x.toFloat()
                    container.settingsStore.catY = params.y.toFloat()
                }
            }
            if (!dragging) gestures.onTouchEvent(event)
            return true
        }
    }

    private fun toggleCards() {
        val cards = container.floatingCard
        if (cards.isShowing) cards.dismiss()
        else scope.launch { cards.showConfirmed(container.database.messageDao().recentUnread(limit = PendingCardPolicy.MAX_PENDING)) }
    }

    private fun toggleSettings() {
        if (RunningState.settingsForeground.value) {
            RunningState.collapseRequest.value++
        } else {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun startForegroundCompat() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "悬浮猫", NotificationManager.IMPORTANCE_MIN))
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("${getString(R.string.app_name)}在屏幕上陪着你")
            .setOngoing(true)
            .build()
        startSpecialUseForeground(NOTIF_ID, notif)
    }

    override fun onDestroy() {
        scope.cancel()
        // The cards the cat showed go with it.
        container.floatingCard.dismiss()
        removeCat()
        super.onDestroy()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val CHANNEL_ID = "elnerix_cat"
        const val NOTIF_ID = 2003
    }
}
