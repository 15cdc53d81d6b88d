package lv.inbox.v2.compose.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.mailapp.theme.LocalAppCustomResources
import lv.inbox.mailapp.util.StringUtils
import lv.inbox.v2.compose.data.ComposeViewModel

// Compose layout functions: the bottom bar and main column layouts,
// the message size toast and the alias field wrapper.

@Composable
fun BottomBarColumn(
    content: @Composable () -> Unit
) {
    // The union takes the larger inset on each side, so the bar sits above the keyboard while it
    // is open and above the navigation bar otherwise.
    val insets = WindowInsets.ime.union(WindowInsets.navigationBars)
        .asPaddingValues()

    // The background modifier comes before this padding, so the bar colour also fills the inset
    // gap below the content.
    val bottomPadding = insets.calculateBottomPadding()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .background(Color(LocalAppCustomResources.current.bottomBarBackGround))
            .padding(bottom = bottomPadding),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
fun MessageExceedSize(composeViewModel: ComposeViewModel) {
    // Builds "<label> <current size> of <limit>", where the limit 52428800 is 50 × 1024 × 1024
    // bytes.
    val toastSizeLimitReached = stringResource(R.string.message_size_limit)
    // Limit shown to the user: 50 MiB
    Toast.makeText(
        LocalContext.current,
        toastSizeLimitReached + " " + StringUtils.bytesToHumanReadable(
            composeViewModel.attachmentSize(
                attachments = composeViewModel.attachmentState.composeAttachment
            )
        ) + " of " + StringUtils.bytesToHumanReadable(52428800L),
        Toast.LENGTH_LONG
    ).show()
}

@Composable
fun MainColumn(modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

@Composable
fun Alias(viewModel: ComposeViewModel) {
    AliasField(viewModel)
}
