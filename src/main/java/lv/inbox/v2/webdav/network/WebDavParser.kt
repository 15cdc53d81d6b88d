/*
 * Reads a WebDAV multistatus XML body with a namespace-aware pull parser and turns each response
 * element into a WebDavItem. parse keeps the fields of the current response in local variables,
 * clears them when a response opens, fills them from text according to the last opened tag, and
 * builds the item when the response closes. parseShareUrl reads the same kind of stream but stops
 * at the first non-blank share-url text. Both use the private helpers for dates, percent-decoding
 * and prefix stripping, and concurrent calls on one instance share a single SimpleDateFormat.
 */
package lv.inbox.v2.webdav.network

import android.util.Log
import java.io.InputStream
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.datetime.Instant
import lv.inbox.v2.webdav.data.WebDavItem
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class WebDavParser {

    /**
     * With namespace awareness on, tag names normally arrive without a prefix, and getLocalName
     * still strips any 'prefix:' that remains.
     */
    private val factory: XmlPullParserFactory = XmlPullParserFactory.newInstance().apply {
        isNamespaceAware = true
    }

    // RFC 1123 date format, fixed to GMT
    private val rfc1123Format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    /**
     * Returns items in document order, keeps only the first item for each decoded path, skips
     * responses without an href, and returns an empty list when there are no responses.
     */
    fun parse(stream: InputStream): List<WebDavItem> {
        val parser = factory.newPullParser()

        // A null encoding lets the pull parser detect the encoding from the stream itself.
        parser.setInput(XmlPiSanitizingInputStream(stream), null)

        val items = mutableListOf<WebDavItem>()

        var eventType = parser.eventType
        // Holds the local name of the last opened element and is cleared at every end tag, so text
        // that follows a closing tag, even inside the parent, is ignored.
        var currentTag: String? = null

        // Temporary variables for the current item
        var href: String? = null
        var displayName: String? = null
        // Only a collection element anywhere inside the current response sets this to true.
        var isDirectory = false
        var contentLength: String? = null
        var contentType: String? = null
        var lastModifiedStr: String? = null
        var creationDateStr: String? = null
        var quotaUsed: String? = null
        var quotaAvailable: String? = null
        var isShared: String? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val localName = getLocalName(parser.name)
                    currentTag = localName

                    // Clearing every field keeps a response that lacks a property from inheriting
                    // the value of the previous response.
                    if (localName == "response") {
                        // Reset data for new item
                        href = null
                        displayName = null
                        isDirectory = false
                        contentLength = null
                        contentType = null
                        lastModifiedStr = null
                        creationDateStr = null
                        quotaUsed = null
                        quotaAvailable = null
                        isShared = null
                    } else if (localName == "collection") {
                        // A <collection> element marks the item as a directory
                        isDirectory = true
                    }
                }

                XmlPullParser.TEXT -> {
                    // Whitespace-only text between elements trims to empty and is skipped, and a
                    // later non-blank text for the same tag overwrites an earlier one.
                    val text = parser.text?.trim().orEmpty()
                    if (text.isNotEmpty() && currentTag != null) {
                        when (currentTag) {
                            "href" -> href = text
                            "displayname" -> displayName = text
                            "getcontentlength" -> contentLength = text
                            "getcontenttype" -> contentType = text
                            "getlastmodified" -> lastModifiedStr = text
                            "creationdate" -> creationDateStr = text
                            "quota-used-bytes" -> quotaUsed = text
                            "quota-available-bytes" -> quotaAvailable = text
                            "isshared" -> isShared = text
                        }
                    }
                }

                XmlPullParser.END_TAG -> {
                    val localName = getLocalName(parser.name)
                    // The item is built only when the response closes, after all of its properties
                    // have been collected.
                    if (localName == "response") {
                        val finalHref = href

                        // Responses without an href are dropped. Without displayname, '/a/b.txt'
                        // gives 'b.txt', '/a/Docs/' gives 'Docs' (decoded, as the path), and one
                        // with no '/' gives '/'.
                        if (finalHref != null) {
                            // Fallback name if displayName is missing
                            val finalName = displayName
                                ?.let { decodePercent(it) }
                                ?: decodePercent(finalHref.trimEnd('/').substringAfterLast('/', "/"))

                            // 1. Prepare Path (Decoded)
                            val decodedPath = decodePercent(finalHref)

                            // 2. Prepare Lengths
                            val length = contentLength?.toLongOrNull()
                            val used = quotaUsed?.toLongOrNull()
                            val avail = quotaAvailable?.toLongOrNull()

                            // 3. Robust Date Parsing
                            val lastModifiedValue = lastModifiedStr
                            // lastModified is never null: a missing value or one that parseDate
                            // rejects falls back to the current time, and only the rejected case
                            // logs a warning.
                            val timestamp = if (lastModifiedValue != null) {
                                parseDate(lastModifiedValue) ?: run {
                                    Log.w("WebDavParser", "Using fallback time for item: $decodedPath")
                                    Instant.fromEpochMilliseconds(System.currentTimeMillis())
                                }
                            } else {
                                Instant.fromEpochMilliseconds(System.currentTimeMillis())
                            }

                            // Unlike lastModified, the creation date stays null when it is missing
                            // or cannot be parsed.
                            val createdAt = creationDateStr?.let { parseDate(it) }

                            val item = WebDavItem(
                                name = finalName,
                                isDirectory = isDirectory,
                                path = decodedPath,
                                contentLength = length,
                                contentType = contentType,
                                lastModified = timestamp,
                                creationDate = createdAt,
                                quotaUsed = used,
                                quotaAvailable = avail,
                                isShared = "true".equals(isShared, ignoreCase = true)
                            )

                            // Add to list (avoid duplicates by path)
                            if (items.none { it.path == item.path }) {
                                // The first response seen for a path wins, and later duplicates
                                // are dropped.
                                items.add(item)
                            }
                        }
                    }
                    currentTag = null
                }
            }
            eventType = parser.next()
        }

        return items
    }

    /**
     * Returns the trimmed text of the first share-url element that has non-blank text, without
     * reading the rest of the stream, or null when the document ends without one.
     */
    fun parseShareUrl(stream: InputStream): String? {
        val parser = factory.newPullParser()
        parser.setInput(XmlPiSanitizingInputStream(stream), null)

        var eventType = parser.eventType
        var currentTag: String? = null

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // Every start tag replaces currentTag, so text is only read while share-url is
                    // the innermost opened element.
                    currentTag = getLocalName(parser.name)
                }
                XmlPullParser.TEXT -> {
                    if (currentTag == "share-url") {
                        val text = parser.text?.trim().orEmpty()
                        if (text.isNotEmpty()) return text
                    }
                }
                XmlPullParser.END_TAG -> {
                    currentTag = null
                }
            }
            eventType = parser.next()
        }
        return null
    }

    /**
     * Tries multiple strategies to parse dates found in WebDAV
     */
    private fun parseDate(dateStr: String): Instant? {
        // Strategy 1: Standard RFC 1123 with our specific DateFormat (GMT enforced)
        try {
            // SimpleDateFormat.parse throws on text it cannot read, and the catch moves on to the
            // next strategy.
            rfc1123Format.parse(dateStr)?.let { return Instant.fromEpochMilliseconds(it.time) }
        } catch (_: Throwable) { }

        // Strategy 2: Replace "UTC" with "GMT"
        try {
            // Only differs from the first attempt when the string contains ' UTC', otherwise the
            // same parse is repeated.
            val clean = dateStr.replace(" UTC", " GMT")
            rfc1123Format.parse(clean)?.let { return Instant.fromEpochMilliseconds(it.time) }
        } catch (_: Throwable) { }

        // Strategy 3: ISO 8601
        try {
            // Instant.parse needs ISO 8601 text with a 'Z' or an offset, and throws otherwise.
            return Instant.parse(dateStr)
        } catch (_: Throwable) { }

        // A null result lets each caller pick its own fallback, which is the current time for
        // lastModified and null for creationDate.
        Log.w("WebDavParser", "Failed to parse date: '$dateStr'")
        return null
    }

    /**
     * For example 'a%20b+c' becomes 'a%20b%2Bc' and then decodes to 'a b+c', and UTF-8 multi-byte
     * escapes such as '%C3%A9' decode to a single character.
     */
    private fun decodePercent(value: String): String {
        return try {
            // Malformed '%' escapes make URLDecoder throw, and the raw value is then kept. A '+' is
            // kept as it is: in a path it is no space.
            URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
        } catch (_: Throwable) {
            value
        }
    }

    /**
     * 'd:href' gives 'href', a name without ':' is returned unchanged, and null gives an empty
     * string that matches no tag the callers check.
     */
    private fun getLocalName(localName: String?): String {
        return localName?.substringAfterLast(':') ?: ""
    }
}
