package lv.inbox.v2.webdav.data

import java.io.File

/** What a file looks like in the browser: its kind and, for images, the downloaded picture. */
data class Thumb(val type: ThumbType, val file: File?)
