// Stand-in for the provider's identity/signature calls (login server) and the mail API's send and
// draft calls. Each seed user (stubs/data/users.txt) has one identity, "Forename Surname <address>",
// with signature 1; a sent message is delivered into the mailbox of each recipient that is a user
// here and into the sender's Sent folder; a draft goes into the sender's draft folder. Both carry the
// uploaded files and the stored parts that the message names in networkAttachments.
package lv.inbox.stub

import com.google.gson.Gson
import com.google.gson.JsonObject

fun StubServer.installCompose() {
    fun identity(user: StubServer.User) = mapOf(
        "signature_id" to "1",
        "fullname" to "${user.forename} ${user.surname}".trim(),
        "fromemail" to user.name,
        "isSigFirst" to false,
    )

    route("GET", "/api/pub/user/identities") { call ->
        val user = users[call.requireUser() ?: return@route]!!
        call.json(Gson().toJson(mapOf("identities" to listOf(identity(user)), "default_identity" to 0)))
    }
    route("GET", "/api/1/user/identity/identity") { call ->
        val user = users[call.requireUser() ?: return@route]!!
        call.json(Gson().toJson(identity(user)))
    }
    route("GET", "/api/pub/user/signatures/(\\d+)") { call ->
        val user = users[call.requireUser() ?: return@route]!!
        if (call.groups[0] != "1") return@route call.json("""{"error":"no such signature"}""", 404)
        call.json(Gson().toJson(mapOf("signature" to "<p>--<br>${user.forename} ${user.surname}</p>")))
    }
    route("POST", "/mailbox/messages/_send") { call ->
        val sender = call.requireUser() ?: return@route
        val form = parseMultipart(call)
        val message = Gson().fromJson(form.text("message") ?: return@route call.respond(400, "no message"), JsonObject::class.java)
        val recipients = listOf("to", "cc", "bcc").flatMap { key ->
            message.getAsJsonArray(key)?.map { it.asJsonObject.get("address").asString.lowercase() } ?: emptyList()
        }.distinct()
        if (recipients.isEmpty()) return@route call.respond(400, "no recipients")
        val delivered = ComposeDelivery(sender, message, form.files("attachment"))
        recipients.filter { it in users }.forEach { deliverMessage(it, "INBOX", delivered) }
        deliverMessage(sender, SENT_FOLDER, delivered)
        call.json("""{"status":"sent"}""")
    }
    route("POST", "/mailbox/messages/_draft") { call ->
        val sender = call.requireUser() ?: return@route
        val form = parseMultipart(call)
        val message = Gson().fromJson(form.text("message") ?: return@route call.respond(400, "no message"), JsonObject::class.java)
        deliverMessage(sender, DRAFT_FOLDER, ComposeDelivery(sender, message, form.files("attachment")))
        call.json("""{"status":"saved"}""")
    }
}

private const val SENT_FOLDER = "INBOX/Sent"
private const val DRAFT_FOLDER = "INBOX/draft"

/** A message handed in through send or draft: the sender, the MessageData JSON and its files. */
class ComposeDelivery(val sender: String, val message: JsonObject, val files: List<FormPart>) {
    val subject: String get() = message.get("subject")?.asString ?: ""
    val html: String get() = message.get("html")?.asString ?: ""
    fun addresses(key: String): List<Pair<String, String>> =
        message.getAsJsonArray(key)?.map { it.asJsonObject.let { a -> a.get("address").asString to (a.get("personal")?.asString ?: "") } }
            ?: emptyList()
}

class FormPart(val name: String, val filename: String?, val contentType: String?, val bytes: ByteArray)

class Form(val parts: List<FormPart>) {
    fun text(name: String): String? = parts.firstOrNull { it.name == name }?.bytes?.toString(Charsets.UTF_8)
    fun files(name: String): List<FormPart> = parts.filter { it.name == name }
}

/** multipart/form-data: the parts between the boundary lines, each with its headers. */
fun parseMultipart(call: Call): Form {
    val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
        ?: return Form(emptyList())
    val body = call.body
    val delimiter = "--$boundary".toByteArray()
    val parts = mutableListOf<FormPart>()
    var start = indexOf(body, delimiter, 0)
    while (start >= 0) {
        val afterDelimiter = start + delimiter.size
        if (afterDelimiter + 1 < body.size && body[afterDelimiter] == '-'.code.toByte() && body[afterDelimiter + 1] == '-'.code.toByte()) break
        val headersStart = afterDelimiter + 2
        val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
        if (headersEnd < 0) break
        val next = indexOf(body, delimiter, headersEnd)
        if (next < 0) break
        val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).split("\r\n")
        val disposition = headers.filter { it.startsWith("Content-Disposition", true) }.joinToString(";")
        val name = Regex("(?:^|[;:\\s])name=\"?([^\";]*)").find(disposition)?.groupValues?.get(1) ?: ""
        val filename = Regex("filename=\"?([^\";]*)").find(disposition)?.groupValues?.get(1)
        val contentType = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim()
        parts += FormPart(name, filename, contentType, body.copyOfRange(headersEnd + 4, next - 2))
        start = next
    }
    return Form(parts)
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - pattern.size) {
        for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

private fun StubServer.deliverMessage(user: String, folder: String, delivery: ComposeDelivery) {
    fun stored(key: String) = delivery.addresses(key).map { StoredAddress(it.second, it.first) }
    // The parts of the sender's stored messages that a forward or a draft hands on (networkAttachments).
    val handedOn = delivery.message.getAsJsonArray("networkAttachments")?.mapNotNull { ref ->
        val r = ref.asJsonObject
        mailStore.message(delivery.sender, r.get("folder").asString, r.get("msguid").asLong)?.attachments?.firstOrNull { it.id == r.get("id").asString }
    } ?: emptyList()
    mailStore.deliver(
        user, folder,
        NewMessage(
            subject = delivery.subject,
            from = stored("from").firstOrNull() ?: StoredAddress("", delivery.sender),
            to = stored("to"),
            body = delivery.html,
            cc = stored("cc"),
            bcc = if (user == delivery.sender) stored("bcc") else emptyList(),
            attachments = (delivery.files.map { Triple(it.filename ?: "attachment", it.contentType ?: "application/octet-stream", it.bytes) } +
                handedOn.map { Triple(it.name, it.mime, it.bytes) }).mapIndexed { i, (name, mime, bytes) -> StoredAttachment("${i + 1}", name, mime, bytes) },
            flags = if (folder == "INBOX") 0 else MailboxStore.SEEN,
        ),
    )
}
