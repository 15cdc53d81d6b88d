/*
 * Collects attachment-open requests from a flow and passes each request's file, name and MIME type
 * to openFile with the stored context.
 */
package lv.inbox.v2.message.ui

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector
import lv.inbox.v2.message.data.AttachmentOpenRequest

internal class AttachmentOpenCollector(private val context: Context) :
    FlowCollector<AttachmentOpenRequest> {
    override suspend fun emit(value: AttachmentOpenRequest) {
        openFile(this.context, value.file, value.name, value.mime)
    }
}
