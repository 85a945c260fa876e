/*
 * Chooses the Material 3 colour scheme and wraps composable content in it. The system dark-mode
 * setting picks light or dark. On Android 12 and later the device's dynamic colours replace the
 * fixed schemes defined here.
 */
package frl.raymond.nijs

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Used only below Android 12 in light mode; roles not given keep the library's light defaults.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF1E6B52), onPrimary = Color.White,
    primaryContainer = Color(0xFFD5E3FF), onPrimaryContainer = Color(0xFF001B3C),
    secondaryContainer = Color(0xFFDAE2F9), onSecondaryContainer = Color(0xFF131C2B)
)

/**
 * Used only below Android 12 when the system is in dark mode.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFA7C8FF), onPrimary = Color(0xFF003061),
    primaryContainer = Color(0xFF004788), onPrimaryContainer = Color(0xFFD5E3FF),
    secondaryContainer = Color(0xFF3E4759), onSecondaryContainer = Color(0xFFDAE2F9)
)

@Composable
fun NijsTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val scheme = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(LocalContext.current)
            else dynamicLightColorScheme(LocalContext.current)
        dark -> Dark
        else -> Light
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
