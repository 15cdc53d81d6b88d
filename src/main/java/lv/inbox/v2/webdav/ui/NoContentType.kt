/*
 * Content-type mapper that returns null for any item it receives.
 */
package lv.inbox.v2.webdav.ui

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
