/*
 * Wraps the view model's cancelAllUploads as a no-argument callback, calling it on the receiver
 * given at construction.
 */
package lv.inbox.v2.navigation

import kotlin.jvm.internal.FunctionReferenceImpl
import lv.inbox.v2.webdav.viewmodel.WebDavViewModel

internal class CancelAllUploadsFunction(
    receiver: Any,
) : FunctionReferenceImpl(0, receiver, WebDavViewModel::class.java, "cancelAllUploads", "cancelAllUploads()V", 0),
    () -> Unit {
    override fun invoke() {
        (this.receiver as WebDavViewModel).cancelAllUploads()
    }
}
