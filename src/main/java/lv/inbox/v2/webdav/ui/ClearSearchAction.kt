/*
 * Clears the search by passing an empty string to the search-change callback.
 */
package lv.inbox.v2.webdav.ui

internal class ClearSearchAction(private val onSearchChange: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        onSearchChange("")
    }

}
