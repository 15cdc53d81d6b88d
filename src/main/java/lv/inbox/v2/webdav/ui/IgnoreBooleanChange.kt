/*
 * A Boolean callback that does nothing, for listeners whose changes are ignored.
 */
package lv.inbox.v2.webdav.ui

private object IgnoreBooleanChange : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
