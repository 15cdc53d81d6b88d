/*
 * Turns http and https URLs in plain text into HTML anchors, using the escaped URL as both href
 * and link text; text outside URLs is left as is.
 */
package lv.inbox.v2.compose.data

/**
 * A match runs to the next whitespace, so trailing punctuation joins the URL.
 */
private val URL_REGEX = Regex("(https?://\\S+)")
fun linkifyUrls(text: String): String {
    return text.replace(URL_REGEX) {
        val encoded = htmlEncode(it.value)
        "<a href=\"$encoded\">$encoded</a>"
    }
}

/**
 * For example, a&b becomes a&amp;b.
 */
private fun htmlEncode(value: String): String {
    val builder = StringBuilder(value.length)
    for (c in value) {
        when (c) {
            '&' -> builder.append("&amp;")
            '<' -> builder.append("&lt;")
            '>' -> builder.append("&gt;")
            '"' -> builder.append("&quot;")
            '\'' -> builder.append("&#39;")
            else -> builder.append(c)
        }
    }
    return builder.toString()
}
