/*
 * Provides the app's single dark Material 3 color scheme and wraps content in it.
 */
package app.sybelio.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFF6366F1),
    onPrimary = Color.White,

    secondary = Color(0xFFA855F7),
    onSecondary = Color.White,

    background = Color(0xFF0F0F0F),
    onBackground = Color.White,
    surface = Color(0xFF1A1A1A),
    onSurface = Color.White,

    error = Color(0xFFEF4444),
    onError = Color.White
)

/**
 * No light scheme is defined, so content stays dark whatever the system setting is.
 */
@Composable
fun SybelioTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
