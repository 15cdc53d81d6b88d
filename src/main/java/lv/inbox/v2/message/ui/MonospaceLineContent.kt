/*
 * Renders one line of text as a composable lambda in 12sp monospace type, coloured from the app's
 * custom theme resources.
 */
package lv.inbox.v2.message.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.theme.LocalAppCustomResources

internal class MonospaceLineContent(private val line: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = line,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            color = Color(LocalAppCustomResources.current.lightModeLabelPrimary)
        )
    }
}
