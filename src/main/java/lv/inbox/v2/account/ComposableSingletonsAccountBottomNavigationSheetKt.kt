/*
 * Holds two shared composable lambdas for the account bottom navigation sheet: an empty one, and a
 * label that shows the localized get-more-space text in bold, centered, white 12sp type.
 */
package lv.inbox.v2.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.R

object `ComposableSingletons$AccountBottomNavigationSheetKt` {
    internal val `lambda-1`: @Composable () -> Unit = {}

    /**
     * Typed as a RowScope extension, so it only fits slots that supply a RowScope receiver.
     */
    internal val `lambda-2`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.get_more_space),
            style = TextStyle(
                color = Color(red = 255, green = 255, blue = 255, alpha = 255),
                fontSize = 12.sp,
                fontWeight = FontWeight(weight = 700),
                fontFamily = FontFamily.Default,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp
            )
        )
    }
}
