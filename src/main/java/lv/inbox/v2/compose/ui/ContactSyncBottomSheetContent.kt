/*
 * Renders a bottom sheet that asks the user to allow extra contact syncing: a heading, four sync
 * points, a privacy policy row and two full-width buttons. The caller passes onAllow and
 * onDismiss, which go straight to the buttons' onClick, so this composable keeps no state of its
 * own and the caller decides what each choice does. The sync point texts are resolved to plain
 * strings first, then each one is drawn by CreateCanvasAddressMenu.
 */
package lv.inbox.v2.compose.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.v2.welcome.ui.CreateCanvasAddressMenu
import lv.inbox.v2.welcome.ui.PrivatePolicyClickableRow

/**
 * Lays out the contact sync bottom sheet: the list of sync points,
 * the privacy policy row and the allow and dismiss buttons.
 */
@Composable
fun ContactSyncBottomSheetContent(
    onAllow: () -> Unit,
    onDismiss: () -> Unit
) {
    // The context's getString resolves the resource IDs to plain strings for the list below, and
    // the order of the IDs sets the order of the rows on screen.
    val context = LocalContext.current
    val defaultAddresses = listOf(
        R.string.keep_contacts_ap_date,
        R.string.use_auto_complete_address,
        R.string.save_new_contacts,
        R.string.store_contact_lose_phone
    ).map { context.getString(it) }
    // The column has 16 dp of side padding and no vertical padding. All vertical gaps come from
    // the explicit Spacers, so removing one closes that gap entirely.
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.additional_sync_ask),
            style = TextStyle(
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontFamily = FontFamily.Default,
                fontWeight = FontWeight(500),
                color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
                letterSpacing = 0.15.sp,
            )
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Each sync point is followed by an 8 dp spacer, including the last one. That trailing 8
        // dp plus the 16 dp spacer below gives a 24 dp gap before the privacy row.
        defaultAddresses.forEach {
            CreateCanvasAddressMenu(it)
            Spacer(modifier = Modifier.height(8.dp))
        }
        Spacer(modifier = Modifier.height(16.dp))
        PrivatePolicyClickableRow()
        Spacer(modifier = Modifier.height(24.dp))
        // The Box adds another 16 dp on each side, on top of the column's padding. The buttons
        // therefore sit 32 dp in from the sheet edges, while the text rows sit 16 dp in.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 0.dp),
        ) {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The allow button is styled to look filled. Its fill and its zero-width border
                // share the same red, and its label uses the surface colour so it stands out
                // against that fill.
                OutlinedButton(
                    onClick = onAllow,
                    modifier = Modifier
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(0.dp, Color(color = 0xFFCC0717)),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color(0xFFCC0717),
                    )
                ) {
                    Text(
                        text = stringResource(R.string.allow_and_continue),
                        style = TextStyle(
                            color = MaterialTheme.colors.surface,
                            textAlign = TextAlign.Center,
                            fontFamily = FontFamily(Font(R.font.public_sans)),
                            fontWeight = FontWeight(700),
                            letterSpacing = 0.5.sp,
                        ),
                        modifier = Modifier,
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The dismiss button keeps a transparent fill with a 1 dp red outline, and its
                // label uses the theme's primary colour. This visually sets it apart from the
                // filled allow button above.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, color = Color(color = 0xFFCC0717)),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                    )
                ) {
                    Text(
                        text = stringResource(R.string.I_dont_allow),
                        style = TextStyle(
                            color = MaterialTheme.colors.primary,
                            textAlign = TextAlign.Center,
                            fontFamily = FontFamily(Font(R.font.public_sans)),
                            fontWeight = FontWeight(700),
                            letterSpacing = 0.5.sp,
                        ),
                        modifier = Modifier,
                    )
                }
            }
        }
        // This spacer adds the 16 dp bottom margin, since the outer column has no bottom padding.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
