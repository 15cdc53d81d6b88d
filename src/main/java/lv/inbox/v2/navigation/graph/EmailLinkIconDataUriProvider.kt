package lv.inbox.v2.navigation.graph

import android.content.Context
import android.util.Base64

/** Reads the e-mail link icon asset as a base64 SVG data URI, or null on failure. */
internal class EmailLinkIconDataUriProvider(
    private val context: Context,
) : () -> String? {

    override fun invoke(): String? {
        // Any failure, such as a missing asset or read error, yields null instead of throwing.
        return runCatching {
            val svg = context.assets.open("webdav_icons/ic_email_link.svg").bufferedReader().use { it.readText() }
            // NO_WRAP keeps the base64 on one line, since line breaks would corrupt the data URI.
            val b64 = Base64.encodeToString(svg.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            "data:image/svg+xml;base64,$b64"
        }.getOrNull()
    }
}
