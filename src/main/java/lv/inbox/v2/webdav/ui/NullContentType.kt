package lv.inbox.v2.webdav.ui

import lv.inbox.v2.webdav.data.WebDavItem

// Gives every item no content type.
object NullContentType : (WebDavItem?) -> Void? {
    /**
     * Every item gets the same null type, so the grid treats all items as one kind.
     */
    override fun invoke(item: WebDavItem?): Void? {
        return null
    }

}
