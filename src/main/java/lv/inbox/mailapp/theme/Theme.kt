package lv.inbox.mailapp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The app's own colours that Material's scheme has no slot for, as ARGB values (callers wrap them in
 * Color(...)), and the name of the theme in use ("light" or "dark").
 */
data class AppCustomResources(
    val themeResourceName: String,
    val lightModeLabelPrimary: Long,
    val lightModeLabelSecondary: Long,
    val darkModeLabelTertiary: Long,
    val lightModeFillSecondary: Long,
    val lightModeMainDefault: Long,
    val lightModeSeparatorSecondary: Long,
    val lightModeBackgroundTertiary: Long,
    val messageListSelected: Long,
    val onSurface: Long,
    val dialogBackGround: Long,
    val bottomBarBackGround: Long,
    val bottomBarScrim: Long,
    val attachmentBackGround: Long,
)

val LightAppCustomResources = AppCustomResources(
    themeResourceName = "light",
    lightModeLabelPrimary = 0xFF1C1C1E,
    lightModeLabelSecondary = 0xFF6C6C70,
    darkModeLabelTertiary = 0xFFAEAEB2,
    lightModeFillSecondary = 0xFFF2F2F7,
    lightModeMainDefault = 0xFFCC0717,
    lightModeSeparatorSecondary = 0xFFD1D1D6,
    lightModeBackgroundTertiary = 0xFFE5E5EA,
    messageListSelected = 0xFFFDE3E5,
    onSurface = 0xFF1C1C1E,
    dialogBackGround = 0xFFFFFFFF,
    bottomBarBackGround = 0xFFF9F9F9,
    bottomBarScrim = 0x66000000,
    attachmentBackGround = 0xFFEFEFF4,
)

val DarkAppCustomResources = AppCustomResources(
    themeResourceName = "dark",
    lightModeLabelPrimary = 0xFFF2F2F7,
    lightModeLabelSecondary = 0xFFAEAEB2,
    darkModeLabelTertiary = 0xFF8E8E93,
    lightModeFillSecondary = 0xFF2C2C2E,
    lightModeMainDefault = 0xFFFF4552,
    lightModeSeparatorSecondary = 0xFF48484A,
    lightModeBackgroundTertiary = 0xFF3A3A3C,
    messageListSelected = 0xFF4A1C20,
    onSurface = 0xFFF2F2F7,
    dialogBackGround = 0xFF1C1C1E,
    bottomBarBackGround = 0xFF1C1C1E,
    bottomBarScrim = 0x99000000,
    attachmentBackGround = 0xFF2C2C2E,
)

val LocalAppCustomResources = staticCompositionLocalOf { LightAppCustomResources }

/** The same composition local under the lower-case name some files use. */
@get:JvmName("getLowerCaseLocalAppCustomResources")
val localAppCustomResources get() = LocalAppCustomResources

private val LightColors = lightColorScheme(
    primary = Color(0xFFCC0717),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD6),
    onPrimaryContainer = Color(0xFF410002),
    background = Color.White,
    onBackground = Color(0xFF1C1C1E),
    surface = Color.White,
    onSurface = Color(0xFF1C1C1E),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFFF4552),
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF93000A),
    onPrimaryContainer = Color(0xFFFFDAD6),
    background = Color(0xFF000000),
    onBackground = Color(0xFFF2F2F7),
    surface = Color(0xFF1C1C1E),
    onSurface = Color(0xFFF2F2F7),
)

/** themeMode "dark" or "light" forces that theme; any other value follows the system setting. */
@Composable
fun JetPackComposeTheme(themeMode: String, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    CompositionLocalProvider(
        LocalAppCustomResources provides if (dark) DarkAppCustomResources else LightAppCustomResources
    ) {
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = Typography,
            content = content
        )
    }
}
