package lv.inbox.v2.webdav.data

import javax.inject.Inject

/** Injected into the browser's view model; nothing in the program calls a member of it. */
class ThumbResolver @Inject constructor()
