package lv.inbox.mailapp.util

import java.util.Locale

object StringUtils {

    /** 1536 -> "1.5 KB"; units of 1024. */
    fun bytesToHumanReadable(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes.toDouble() / 1024
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
