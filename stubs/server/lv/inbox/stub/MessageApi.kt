// Stand-in for the provider mail API's message calls: one message with its body and attachment list, the
// attachments' bytes, the RFC 822 source, and spam / not spam / block sender. It reads and changes the mailbox
// store of MailApi.kt (server.mailStore); blocked senders are kept per user in memory.
package lv.inbox.stub

import com.google.gson.Gson
import java.util.Base64
import java.util.WeakHashMap

const val SPAM_FOLDER = "INBOX/spam"

private val blockedSenders = WeakHashMap<StubServer, MutableMap<String, MutableSet<String>>>()

/** The addresses that [user] has blocked. */
fun StubServer.blockedSenders(user: String): MutableSet<String> = synchronized(blockedSenders) {
    blockedSenders.getOrPut(this) { mutableMapOf() }.getOrPut(user) { mutableSetOf() }
}

private const val MESSAGE = "/mailbox/([^/]+)/folders/(.+)/messages/(\\d+)"

/** The signed-in user when the path's account is theirs; else answered 401/403 and null. */
private fun Call.accountOwner(): String? {
    val user = requireUser() ?: return null
    if (user != groups[0]) {
        respond(403, """{"error":"forbidden"}""", "application/json")
        return null
    }
    return user
}

/** The path's message of the signed-in user, or answered 404 and null. */
private fun Call.storedMessage(): Pair<String, StoredMessage>? {
    val user = accountOwner() ?: return null
    val message = server.mailStore.message(user, groups[1], groups[2].toLong())
    if (message == null) respond(404, """{"error":"no such message"}""", "application/json")
    return message?.let { user to it }
}

private fun address(a: StoredAddress) = mapOf("personal" to a.personal, "address" to a.address)

/** Remote images (http/https sources) are left out unless the reader asked for them. */
private val REMOTE_IMAGE = Regex("<img\\b[^>]*\\bsrc\\s*=\\s*[\"']?https?://[^>]*>", RegexOption.IGNORE_CASE)

private fun mimeWord(text: String) =
    if (text.all { it.code in 32..126 }) text else "=?UTF-8?B?${Base64.getEncoder().encodeToString(text.toByteArray())}?="

private fun mimeAddress(a: StoredAddress) = if (a.personal.isEmpty()) a.address else "\"${mimeWord(a.personal)}\" <${a.address}>"

/** The message as RFC 822 text: a multipart/mixed message when it has attachments. */
fun eml(m: StoredMessage): String = buildString {
    fun header(name: String, list: List<StoredAddress>) {
        if (list.isNotEmpty()) append("$name: ${list.joinToString(", ") { mimeAddress(it) }}\r\n")
    }
    append("Message-ID: <${m.id.hashCode().toUInt()}.${m.uid}@${MailboxStore.SERVICE_DOMAIN}>\r\n")
    append("Date: ${m.date}\r\n")
    header("From", listOf(m.from))
    header("To", m.to)
    header("Cc", m.cc)
    header("Reply-To", m.replyTo)
    append("Subject: ${mimeWord(m.subject)}\r\n")
    append("MIME-Version: 1.0\r\n")
    val body = "Content-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
        Base64.getMimeEncoder().encodeToString(m.body.toByteArray()) + "\r\n"
    if (m.attachments.isEmpty()) {
        append(body)
    } else {
        val boundary = "----=_Part_${m.uid}_${m.id.hashCode().toUInt()}"
        append("Content-Type: multipart/mixed; boundary=\"$boundary\"\r\n\r\n")
        append("--$boundary\r\n").append(body)
        for (a in m.attachments) {
            append("--$boundary\r\n")
            append("Content-Type: ${a.mime}; name=\"${mimeWord(a.name)}\"\r\n")
            append("Content-Disposition: attachment; filename=\"${mimeWord(a.name)}\"\r\n")
            append("Content-Transfer-Encoding: base64\r\n\r\n")
            append(Base64.getMimeEncoder().encodeToString(a.bytes)).append("\r\n")
        }
        append("--$boundary--\r\n")
    }
}

fun StubServer.installMessage() {
    val gson = Gson()

    // One message. txt=html gives the HTML body, any other value its text; max cuts the body; inline=false
    // (no peek) marks the message seen; html2txtImg=true keeps remote images.
    route("GET", MESSAGE) { call ->
        val (user, m) = call.storedMessage() ?: return@route
        val folder = call.groups[1]
        val q = call.query
        if (q["inline"] == "false") mailStore.setFlag(user, folder, listOf(m.uid), MailboxStore.SEEN, true)
        var text = if ((q["txt"] ?: "html") == "html") m.body else m.body.replace(Regex("<[^>]*>"), "")
        if (q["html2txtImg"] != "true") text = text.replace(REMOTE_IMAGE, "")
        q["max"]?.toIntOrNull()?.let { if (it >= 0 && text.length > it) text = text.take(it) }
        val base = "https://api.provider.example/mailbox/${call.groups[0]}/folders/" +
            "${java.net.URLEncoder.encode(folder, "UTF-8")}/messages/${m.uid}/attachments/"
        call.json(gson.toJson(mapOf(
            "msguid" to m.uid,
            "folder" to folder,
            "subject" to m.subject,
            "date" to m.date,
            "from" to listOf(address(m.from)),
            "to" to m.to.map(::address),
            "cc" to m.cc.map(::address),
            "bcc" to m.bcc.map(::address),
            "replyTo" to m.replyTo.map(::address),
            "messageText" to text,
            "attachments" to m.attachments.map {
                mapOf("id" to it.id, "name" to it.name, "href" to base + it.id, "mime" to it.mime, "size" to it.bytes.size)
            },
        )))
    }

    route("GET", "$MESSAGE/attachments/([^/]+)") { call ->
        val (_, m) = call.storedMessage() ?: return@route
        val attachment = m.attachments.firstOrNull { it.id == call.groups[3] }
            ?: return@route call.respond(404, """{"error":"no such attachment"}""", "application/json")
        call.respond(200, attachment.bytes, attachment.mime)
    }

    route("GET", "$MESSAGE/eml") { call ->
        val (_, m) = call.storedMessage() ?: return@route
        call.respond(200, eml(m), "message/rfc822; charset=utf-8")
    }

    route("POST", "$MESSAGE/_spam") { call ->
        val (user, m) = call.storedMessage() ?: return@route
        if (call.groups[1] == SPAM_FOLDER) return@route call.respond(409, """{"error":"already spam"}""", "application/json")
        mailStore.move(user, call.groups[1], listOf(m.uid), SPAM_FOLDER)
        call.json("""{"folder":"$SPAM_FOLDER","msguid":${m.uid}}""")
    }

    route("POST", "$MESSAGE/_notspam") { call ->
        val (user, m) = call.storedMessage() ?: return@route
        if (call.groups[1] != SPAM_FOLDER) return@route call.respond(409, """{"error":"not in spam"}""", "application/json")
        mailStore.move(user, call.groups[1], listOf(m.uid), "INBOX")
        call.json("""{"folder":"INBOX","msguid":${m.uid}}""")
    }

    route("POST", "$MESSAGE/_block") { call ->
        val (user, m) = call.storedMessage() ?: return@route
        blockedSenders(user) += m.from.address.lowercase()
        call.json(gson.toJson(mapOf("blocked" to m.from.address)))
    }
}
