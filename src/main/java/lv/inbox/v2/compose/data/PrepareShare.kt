/*
 * Applies a share intent to the compose model. A streamed file is passed on as a one-item list,
 * and non-empty shared text is emitted as the message text.
 */
package lv.inbox.v2.compose.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable

suspend fun prepareShare(intent: Intent, model: ComposeViewModel, context: Context, shareText: String?) {
    if (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) != null) {
        val uri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri
        model.onFilePathsListChange(listOf(uri), context)
    }
    if (!shareText.isNullOrEmpty())
        model._messageText.emit(shareText)
}
