package lv.inbox.mailapp.util

import android.net.Uri

/**
 * A parsed mailto: URI (RFC 6068): recipients from the path and the to/cc/bcc query fields,
 * subject and body from the query.
 */
class MailTo private constructor(
    val to: Array<Address?>,
    val cc: Array<Address?>,
    val bcc: Array<Address?>,
    val subject: String?,
    val body: String?,
) {
    class Address(val address: String) {
        fun toEncodedString(): String = address
        override fun toString(): String = address
    }

    companion object {
        private const val SCHEME = "mailto"

        fun isMailTo(uri: Uri?): Boolean = uri != null && SCHEME.equals(uri.scheme, ignoreCase = true)

        fun parse(uri: Uri?): MailTo {
            require(isMailTo(uri)) { "Not a mailto scheme" }
            val ssp = uri!!.encodedSchemeSpecificPart ?: ""
            val queryStart = ssp.indexOf('?')
            val recipients = if (queryStart >= 0) ssp.substring(0, queryStart) else ssp
            val query = if (queryStart >= 0) ssp.substring(queryStart + 1) else ""
            val params = mutableMapOf<String, MutableList<String>>()
            for (pair in query.split('&').filter { it.isNotEmpty() }) {
                val key = Uri.decode(pair.substringBefore('=')).lowercase()
                val value = Uri.decode(pair.substringAfter('=', ""))
                params.getOrPut(key) { mutableListOf() } += value
            }
            fun addresses(vararg parts: String): Array<Address?> = parts.asSequence()
                .flatMap { it.split(',') }
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { Address(it) }
                .toList().toTypedArray()
            val to = addresses(Uri.decode(recipients), *(params["to"] ?: emptyList<String>()).toTypedArray())
            return MailTo(
                to = to,
                cc = addresses(*(params["cc"] ?: emptyList<String>()).toTypedArray()),
                bcc = addresses(*(params["bcc"] ?: emptyList<String>()).toTypedArray()),
                subject = params["subject"]?.firstOrNull(),
                body = params["body"]?.firstOrNull(),
            )
        }
    }
}
