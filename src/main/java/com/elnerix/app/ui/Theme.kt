/*
 * Supplies the app-wide Material 3 theme. ElneRixTheme picks a color scheme by brand and wraps the
 * given content in MaterialTheme together with a fixed set of rounded shapes. Composables inside
 * it read colors and corner radii from MaterialTheme rather than setting their own.
 */
package com.elnerix.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.elnerix.app.Brand

/**
 * Kept separate so the light scheme's primary color has a name.
 */
private val CatOrange = Color(0xFF986219)

/**
 * Built once per process at file level. Any color role not set here keeps the lightColorScheme
 * default.
 */
private val LightColors = lightColorScheme(
    primary = CatOrange,
    primaryContainer = Color(0xFFF4E4C5),
    onPrimaryContainer = Color(0xFF503714),
    secondary = Color(0xFF77628F),
    secondaryContainer = Color(0xFFECE4F4),
    onSecondaryContainer = Color(0xFF443550),
    background = Color(0xFFFAF7F1),
    surface = Color(0xFFFFFCF7),
    surfaceVariant = Color(0xFFF0E9DD),
)

@Composable
fun ElneRixTheme(content: @Composable () -> Unit) {
    // The Wind brand uses a dark palette; every other brand uses the light one.
    val colors = if (Brand.isWind) {
        // Created again on each recomposition in this branch. Roles not listed, such as
        // onPrimary's counterparts and containers, keep darkColorScheme defaults.
        darkColorScheme(
            primary = Color(0xFF8FE3AF),
            onPrimary = Color(0xFF10271C),
            secondary = Color(0xFF99C8EF),
            background = Color(0xFF151B22),
            surface = Color(0xFF232C36),
            surfaceVariant = Color(0xFF35424F),
            onSurface = Color(0xFFE4EAF0),
            onSurfaceVariant = Color(0xFFBCC9D6),
        )
    } else LightColors
    // Small, medium and large corners are 14, 22 and 28 dp. extraSmall and extraLarge keep the
    // Shapes defaults.
    MaterialTheme(
        colorScheme = colors,
        shapes = Shapes(
            small = RoundedCornerShape(14.dp),
            medium = RoundedCornerShape(22.dp),
            large = RoundedCornerShape(28.dp),
        ),
        content = content,
    )
}
