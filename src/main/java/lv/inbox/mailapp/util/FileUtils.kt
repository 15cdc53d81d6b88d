package lv.inbox.mailapp.util

import java.io.File
import java.io.InputStream

object FileUtils {

    /** Copies the stream into the file, replacing what it held. */
    fun toFile(input: InputStream, dest: File) {
        dest.outputStream().use { input.copyTo(it) }
    }
}
