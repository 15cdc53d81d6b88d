/*
 * Shows a change-log alert at most once per installed app version. The outer composable reads the
 * version once, asks ShownOncePer under the "changelog_version" key whether that version is due,
 * and marks it shown before raising the dialog. A saveable flag decides whether the dialog is
 * drawn, and the plain dialog composable closes through the same callback for both outside taps
 * and its OK button.
 */
package lv.inbox.v2.changelog

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import lv.inbox.mailapp.R
import lv.inbox.v2.ui.components.ShownOncePer

/** Shows the change log once for each installed app version. */
@Composable
fun ChangeLogDialogOncePerVersion(context: Context) {
    val version = remember { appVersion(context) }
    val shown = remember { ShownOncePer(context, "changelog_version") }
    // Saveable, so an open dialog survives activity recreation even though its version was already
    // marked shown.
    var show by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(version) {
        if (shown.isDue(version)) {
            // The version is marked before the dialog appears, so the mark does not depend on how
            // or whether the dialog is closed.
            shown.markShown(version)
            show = true
        }
    }
    if (show) {
        ChangeLogDialog(version = version, onDismiss = { show = false })
    }
}

@Composable
fun ChangeLogDialog(version: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("changelog_dialog"),
        title = { Text(stringResource(R.string.changelog_title, version)) },
        text = { Text(stringResource(R.string.changelog_text)) },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("changelog_ok")) {
                Text(stringResource(R.string.ok))
            }
        }
    )
}

/**
 * Falls back to the version code when the package has no version name. For example, a package with
 * no name and version code 42 gives "42". The deprecated versionCode field is why the warning is
 * suppressed.
 */
private fun appVersion(context: Context): String {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    @Suppress("DEPRECATION")
    return info.versionName ?: info.versionCode.toString()
}
