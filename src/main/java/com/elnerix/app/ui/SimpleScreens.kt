/*
 * Renders a settings screen where the user picks the cat sprite's theme, display size and opacity,
 * and previews the result live in an embedded sprite view. Each choice updates local Compose state
 * for the preview, writes the value to the settings store, and increments a shared appearance
 * version counter. Theme and size are saved on click, while opacity is saved only when a slider
 * drag ends. Theme thumbnails are decoded from bundled assets and remembered per theme id. The
 * about screen simply shows the website help screen.
 */
package com.elnerix.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.elnerix.app.Brand
import com.elnerix.app.SettingsStore
import com.elnerix.assets.ElneRixSpriteView

/**
 * Each pair is a theme id, which is stored in settings and used in the asset path, and its display
 * label. List order sets the order of the options from left to right.
 */
private val THEMES = listOf(
    "cream" to "银奶色",
    "golden" to "金橘色",
    "silver" to "浅银灰",
    "purple" to "紫罗兰",
)
/**
 * Selectable sprite sizes in dp. The preview box is twice the chosen size, so 64 gives a 128dp
 * box.
 */
private val SIZES = listOf(48, 56, 64, 72, 80)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatAppearanceScreen() {
    val context = LocalContext.current
    // remember keeps a single store instance across recompositions instead of creating one on each
    // pass.
    val settings = remember { SettingsStore(context) }
    // These three states are seeded from stored values only on first composition. After that,
    // every edit updates the state and the store together.
    var theme by remember { mutableStateOf(settings.catTheme) }
    var sizeDp by remember { mutableIntStateOf(settings.catSizeDp) }
    var opacity by remember { mutableFloatStateOf(settings.catOpacity) }

    Scaffold(topBar = { TopAppBar(title = { Text("小猫外观") }) }) {
        Column(Modifier.fillMaxSize().padding(it).padding(16.dp).verticalScroll(rememberScrollState())) {
            // factory builds the sprite view once. update pushes theme, size and opacity into it
            // whenever those states change, which keeps the preview in sync.
            AndroidView(
                factory = { ctx -> ElneRixSpriteView(ctx) },
                update = { v -> v.theme = theme; v.displaySizeDp = sizeDp; v.catOpacity = opacity },
                modifier = Modifier.size((sizeDp * 2).dp).align(Alignment.CenterHorizontally),
            )
            Spacer(Modifier.height(16.dp))
            Text("颜色", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(Modifier) {
                THEMES.forEach { (id, name) ->
                    Column(
                        Modifier.clickable { theme = id; settings.catTheme = id; RunningState.catAppearanceVersion.value++ }.padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Thumbnails appear only when Brand.isWind is false. Otherwise the option
                        // shows just its label.
                        if (!Brand.isWind) {
                            // A missing or undecodable asset yields null, so only the text label
                            // is drawn.
                            themeThumbnail(context, id)?.let { thumb -> Image(thumb, name, Modifier.size(52.dp)) }
                        }
                        Text(name, color = if (theme == id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("大小", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(Modifier) {
                SIZES.forEach { s ->
                    FilterChip(selected = sizeDp == s, onClick = { sizeDp = s; settings.catSizeDp = s; RunningState.catAppearanceVersion.value++ },
                        label = { Text("${s}dp") })
                    Spacer(Modifier.width(8.dp))
                }
            }
            Spacer(Modifier.height(16.dp))
            // The percentage is truncated, so an opacity of 0.675 shows 67%.
            Text(Brand.text("小猫的深浅 ${(opacity * 100).toInt()}%"), style = MaterialTheme.typography.titleMedium)
            // The range stops at 0.6, so the sprite is never fainter than 60%. Dragging changes
            // only the preview; the store write and counter bump happen once, when the drag
            // finishes.
            Slider(opacity, { opacity = it }, valueRange = 0.6f..1f, onValueChangeFinished = {
                settings.catOpacity = opacity
                RunningState.catAppearanceVersion.value++
            })
            Text("只调整标志透明度，未读气泡保持清楚。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun themeThumbnail(context: Context, themeId: String): ImageBitmap? = remember(themeId) {
    runCatching {
        context.assets.open("elnerix/v2/themes/$themeId/cat_sleep_01.png").use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    }.getOrNull()
}

@Composable
fun AboutScreen() {
    WebsiteHelpScreen()
}
