/*
 * Wraps the view model's overwriteFile as a callback that takes a FileUploadState. Each call casts
 * the stored receiver to WebDavViewModel and forwards the state unchanged.
 */
package lv.inbox.v2.navigation

import kotlin.jvm.internal.FunctionReferenceImpl
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

internal class OverwriteFileFunction(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, WebDavViewModel::class.java, "overwriteFile", "overwriteFile(Llv/inbox/v2/webdav/data/FileUploadState;)V", 0),
    (FileUploadState) -> Unit {
    override fun invoke(uploadState: FileUploadState) {
        (this.receiver as WebDavViewModel).overwriteFile(uploadState)
    }
}
