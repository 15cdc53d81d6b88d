package lv.inbox.v2.message.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources

/** The reply choices of an open message; reply all shows only with more than one recipient. */
@Composable
fun ReplyBottomSheet(
    reply: () -> Unit,
    replyAll: () -> Unit,
    forward: () -> Unit,
    itemsMoreThanOne: Boolean,
) {
    Column(modifier = Modifier.padding(bottom = 32.dp)) {
        SheetRow(stringResource(R.string.reply), "message_reply_sheet_reply", reply)
        if (itemsMoreThanOne) {
            SheetRow(stringResource(R.string.message_reply_all), "message_reply_sheet_reply_all", replyAll)
        }
        SheetRow(stringResource(R.string.forward), "message_reply_sheet_forward", forward)
    }
}

/** One text row of a message-view sheet. */
@Composable
internal fun SheetRow(text: String, tag: String, onClick: () -> Unit) {
    Text(
        text = text,
        color = Color(LocalAppCustomResources.current.lightModeLabelPrimary),
        fontSize = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    )
}
