package lv.inbox.v2.compose.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** The system screen of this app's settings (where a permanently denied permission can be granted). */
fun Activity.appSettings(): Intent? =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        .takeIf { it.resolveActivity(packageManager) != null }
