/*
 * Shows a short toast with the name of each downloaded file as it is collected from a flow.
 */
package lv.inbox.v2.message.ui

import android.content.Context
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadedFileCollector(private val context: Context) : FlowCollector<File> {
    override suspend fun emit(value: File) {
        Toast.makeText(this.context, "Downloaded: ${value.name}", Toast.LENGTH_SHORT).show()
    }
}
