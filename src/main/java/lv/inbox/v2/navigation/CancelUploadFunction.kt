/*
 * Wraps the view model's cancelUpload as a callback that takes an upload id; the receiver is cast
 * to WebDavViewModel on every call.
 */
package lv.inbox.v2.navigation

import kotlin.jvm.internal.FunctionReferenceImpl
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

internal class CancelUploadFunction(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, WebDavViewModel::class.java, "cancelUpload", "cancelUpload(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(id: String) {
        (this.receiver as WebDavViewModel).cancelUpload(id)
    }
}
