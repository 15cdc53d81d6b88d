/*
 * Reads the whole input into memory on the first read, rewrites it as text, and serves the result
 * from a byte array. Both read overloads pass through to it.
 */
package lv.inbox.v2.webdav.network

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Hands the XML parser a body it accepts: drops a byte-order mark and whitespace before the XML
 * declaration, and any further "<?xml ...?>" declaration inside the body (a pull parser rejects a
 * declaration that is not at the very start).
 */
class XmlPiSanitizingInputStream(input: InputStream) : InputStream() {
    private val delegate: InputStream by lazy {
        // Only leading BOM, space, tab and newline characters are trimmed, so the declaration can
        // start at the very first byte.
        val text = input.readBytes().toString(Charsets.UTF_8).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        val head = if (text.startsWith("<?xml")) text.substringBefore("?>") + "?>" else ""
        // Every later declaration is removed. For example "<?xml v?><a><?xml v?><b/></a>" becomes
        // "<?xml v?><a><b/></a>".
        val rest = text.substring(head.length).replace(Regex("<\\?xml[^>]*\\?>"), "")
        ByteArrayInputStream((head + rest).toByteArray(Charsets.UTF_8))
    }

    override fun read(): Int = delegate.read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = delegate.read(b, off, len)
}
