/*
 * Launches MainActivity and checks the home screen texts, database schema version 7, a BOOT
 * diagnostic entry and exactly one unique self-check work item. It then renders the decor view
 * into a bitmap and writes it as PNG under target.
 */
package com.elnerix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** J1: the manifest's application starts the container, MainActivity shows the home screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp-mdpi")
class AppStartTest {
    @get:Rule val fresh = FreshProcess()
    @Test
    fun appStartsAndShowsHome() {
        val app = RuntimeEnvironment.getApplication() as ElneRixApp
        val activity = launchMain()
        val home = texts(activity)
        listOf("招财猫", "帮我看着啥", "帮我盯着谁", "为小猫打开四扇门", "猫仓库", "喊你的声音", "运行帮助", "选一只小猫", "帮助与关于", "收起卡片")
            .forEach { assertTrue("home shows $it: $home", home.contains(it)) }

        val db = app.container.database
        assertEquals(7, db.openHelper.readableDatabase.version)
        // The test polls because the BOOT entry may be written after the launch returns.
        waitUntil { runBlocking { db.diagnosticDao().recent(50) }.any { it.category == "BOOT" } }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("elnerix_self_check").get()
        assertEquals(1, work.size)

        // The start command's picture of the home screen.
        val root = activity.window.decorView
        // At mdpi one dp is one pixel, so the qualifiers make this capture about 400 by 1000
        // pixels.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
