/*
 * Suspend helper that calls the supplied back callback once and returns.
 */
package lv.inbox.v2.account

private suspend fun backClick(onBackClick: () -> Unit) {
    onBackClick()
}
