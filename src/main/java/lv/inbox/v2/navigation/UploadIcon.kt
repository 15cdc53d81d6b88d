/*
 * Draws the upload button's cloud icon at 28 dp, labelled from webdav_uploads for accessibility;
 * with no tint given it takes the surrounding content color.
 */
package lv.inbox.v2.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lv.inbox.mailapp.R

/** The icon of the home screen's button that opens the upload-progress sheet (written by the files area). */
@Composable
internal fun UploadIcon() {
    Icon(Icons.Filled.CloudUpload, contentDescription = stringResource(R.string.webdav_uploads), modifier = Modifier.size(28.dp))
}
