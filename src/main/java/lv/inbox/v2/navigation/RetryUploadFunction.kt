/*
 * Wraps the view model's retryUpload as a callback that takes a FileUploadState. The receiver
 * captured at construction must be a WebDavViewModel, or the cast fails when the callback is
 * invoked.
 */
package lv.inbox.v2.navigation

import kotlin.jvm.internal.FunctionReferenceImpl
import lv.inbox.v2.webdav.data.FileUploadState
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

internal class RetryUploadFunction(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, WebDavViewModel::class.java, "retryUpload", "retryUpload(Llv/inbox/v2/webdav/data/FileUploadState;)V", 0),
    (FileUploadState) -> Unit {
    override fun invoke(uploadState: FileUploadState) {
        (this.receiver as WebDavViewModel).retryUpload(uploadState)
    }
}
