/*
 * When invoked, recomputes the cache size for the context and writes it as formatted text into the
 * shared MutableState, so any composable reading it recomposes.
 */
package lv.inbox.v2.settings.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import lv.inbox.v2.account.formatSize

class OtherSectionCacheSizeAction(
    private val context: Context,
    private val cacheSize: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        cacheSize.value = formatSize(getCacheSize(context))
    }
}
