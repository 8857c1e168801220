/*
 * Draws one bitmap from the app's assets, chosen by theme name, centred in the largest square that
 * fits the view and drawn at the requested opacity. A theme change reloads the bitmap, a size
 * change asks for a new layout, and an opacity change only redraws. If the asset can't be loaded,
 * the view still takes up space but draws nothing.
 */
package com.elnerix.assets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * 小猫精灵：按主题从 assets/elnerix/v2/themes/<theme>/cat_sleep_01.png 绘制，
 * 边长 [displaySizeDp]，透明度 [catOpacity] 只作用于小猫本身。
 */
class ElneRixSpriteView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = load("cream")

    var theme: String = "cream"
        set(value) {
            // The reload runs before the field is updated, so the comparison sees the old name and
            // setting the same theme again skips the file read.
            if (field != value) bitmap = load(value)
            field = value
            invalidate()
        }

    var displaySizeDp: Int = 64
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    var catOpacity: Float = 1f
        set(value) {
            field = value
            invalidate()
        }

    // A missing or unreadable image draws nothing.
    private fun load(theme: String): Bitmap? = runCatching {
        context.assets.open("elnerix/v2/themes/$theme/cat_sleep_01.png").use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, 64 dp at density 2.0 gives 128 px, which resolveSize may then cut down to
        // fit the parent's limits.
        val px = (displaySizeDp * resources.displayMetrics.density).toInt()
        setMeasuredDimension(resolveSize(px, widthMeasureSpec), resolveSize(px, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val image = bitmap ?: return
        val side = minOf(width, height).toFloat()
        val left = (width - side) / 2f
        val top = (height - side) / 2f
        // Opacity is clamped to 0..1 before scaling, so 0.5 gives alpha 127 because toInt
        // truncates 127.5.
        paint.alpha = (catOpacity.coerceIn(0f, 1f) * 255).toInt()
        canvas.drawBitmap(image, null, RectF(left, top, left + side, top + side), paint)
    }
}
