// Stand-in for the provider's mail REST API (folders, envelopes, delta sync, search, flags, moves, deletes, labels).
// It works on a mailbox store kept in memory, seeded from stubs/data/mailbox.json (per user: folders with their
// messages, and labels).
//
// For the other stand-in areas: `server.mailStore` is the one store of a StubServer.
//   - mailStore.mailbox(user) / .folder(user, fullname) / .message(user, folder, uid): read what is there
//     (StoredMessage: uid, flags, subject, from/to/cc/bcc/replyTo, date, body (HTML), attachments with bytes).
//   - mailStore.deliver(user, folder, NewMessage(...)): puts a message into a folder (new uid, counts as recent),
//     e.g. send -> recipient's INBOX and sender's INBOX/Sent, draft -> INBOX/draft.
//   - mailStore.setFlag(user, folder, uids, bit, on), .move(user, from, uids, to), .remove(user, folder, uids)
//     (e.g. spam: move to INBOX/spam; not spam: back to INBOX).
// Every change bumps the folder's modseq, so the app's delta sync (_qsync) sees it.
package lv.inbox.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TreeMap
import java.util.WeakHashMap

class StoredAddress(val personal: String, val address: String)

class StoredAttachment(val id: String, val name: String, val mime: String, val bytes: ByteArray)

class StoredMessage(
    var uid: Long,
    val id: String,
    var flags: Int,
    val subject: String,
    val from: StoredAddress,
    val to: List<StoredAddress>,
    val cc: List<StoredAddress>,
    val bcc: List<StoredAddress>,
    val replyTo: List<StoredAddress>,
    /** "EEE, dd MMM yyyy HH:mm:ss Z", English. */
    val date: String,
    val body: String,
    val attachments: List<StoredAttachment>,
    var modseq: Long = 0,
)

/** A message handed to [MailboxStore.deliver]. */
class NewMessage(
    val subject: String,
    val from: StoredAddress,
    val to: List<StoredAddress>,
    val body: String,
    val cc: List<StoredAddress> = emptyList(),
    val bcc: List<StoredAddress> = emptyList(),
    val attachments: List<StoredAttachment> = emptyList(),
    val flags: Int = 0,
    val date: String = MailboxStore.now(),
)

class StoredFolder(var fullname: String, val uidvalidity: Long) {
    val messages = TreeMap<Long, StoredMessage>()
    var nextUid = 1L
    var modseq = 1L
    var recent = 0L

    /** uid -> modseq at which it went. */
    val vanished = mutableMapOf<Long, Long>()
}

class StoredLabel(val id: Int, val name: String, val color: String)

class Mailbox(val user: String) {
    val folders = LinkedHashMap<String, StoredFolder>()
    val labels = mutableListOf<StoredLabel>()

    /** device id -> folders whose push is off. */
    val pushBlacklist = mutableMapOf<String, MutableSet<String>>()
}

class MailboxStore(private val users: Collection<String>, seed: File?) {
    private val mailboxes = mutableMapOf<String, Mailbox>()
    private var uidvalidityCounter = 1000L

    init {
        if (seed != null && seed.exists()) load(JsonParser.parseString(seed.readText()).asJsonObject)
    }

    companion object {
        const val SEEN = 2
        const val DELETED = 8
        val SYSTEM_FOLDERS = listOf("INBOX", "INBOX/Sent", "INBOX/draft", "INBOX/spam", "INBOX/trash")
        const val SERVICE_DOMAIN = "mail.example"

        fun now(): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(Date())
    }

    private fun address(o: JsonObject?): StoredAddress =
        StoredAddress(o?.get("personal")?.asString ?: "", o?.get("address")?.asString ?: "")

    private fun addresses(o: JsonObject, key: String) =
        o.getAsJsonArray(key)?.map { address(it.asJsonObject) } ?: emptyList()

    private fun load(root: JsonObject) {
        for ((user, value) in root.entrySet()) {
            val box = mailbox(user)
            val o = value.asJsonObject
            o.getAsJsonArray("labels")?.forEach {
                val l = it.asJsonObject
                box.labels += StoredLabel(l.get("id").asInt, l.get("name").asString, l.get("color")?.asString ?: "")
            }
            o.getAsJsonArray("folders")?.forEach { f ->
                val fo = f.asJsonObject
                val folder = createFolder(user, fo.get("fullname").asString)
                fo.getAsJsonArray("messages")?.forEach { m ->
                    val mo = m.asJsonObject
                    deliver(
                        user, folder.fullname,
                        NewMessage(
                            subject = mo.get("subject")?.asString ?: "",
                            from = address(mo.getAsJsonObject("from")),
                            to = addresses(mo, "to"),
                            cc = addresses(mo, "cc"),
                            body = mo.get("body")?.asString ?: "",
                            attachments = mo.getAsJsonArray("attachments")?.mapIndexed { i, a ->
                                val ao = a.asJsonObject
                                StoredAttachment("${i + 1}", ao.get("name").asString, ao.get("mime")?.asString ?: "text/plain", (ao.get("content")?.asString ?: "").toByteArray())
                            } ?: emptyList(),
                            flags = mo.get("flags")?.asInt ?: 0,
                            date = mo.get("date").asString,
                        ),
                    )
                }
                folder.recent = fo.get("recent")?.asLong ?: folder.messages.values.count { it.flags and SEEN == 0 }.toLong()
            }
        }
    }

    @Synchronized
    fun mailbox(user: String): Mailbox = mailboxes.getOrPut(user) {
        Mailbox(user).also { box ->
            SYSTEM_FOLDERS.forEach { box.folders[it] = StoredFolder(it, ++uidvalidityCounter) }
        }
    }

    @Synchronized
    fun folder(user: String, fullname: String): StoredFolder? = mailbox(user).folders[fullname]

    @Synchronized
    fun message(user: String, folder: String, uid: Long): StoredMessage? = folder(user, folder)?.messages?.get(uid)

    @Synchronized
    fun createFolder(user: String, fullname: String): StoredFolder =
        mailbox(user).folders.getOrPut(fullname) { StoredFolder(fullname, ++uidvalidityCounter) }

    @Synchronized
    fun deliver(user: String, folder: String, message: NewMessage): StoredMessage {
        val f = createFolder(user, folder)
        val uid = f.nextUid++
        f.modseq++
        val stored = StoredMessage(
            uid, "$user/$folder/$uid/${f.uidvalidity}", message.flags, message.subject, message.from, message.to,
            message.cc, message.bcc, emptyList(), message.date, message.body, message.attachments, f.modseq,
        )
        f.messages[uid] = stored
        if (message.flags and SEEN == 0) f.recent++
        return stored
    }

    @Synchronized
    fun setFlag(user: String, folder: String, uids: Collection<Long>, bit: Int, on: Boolean) {
        val f = folder(user, folder) ?: return
        if (bit == DELETED && on) {
            remove(user, folder, uids)
            return
        }
        uids.mapNotNull { f.messages[it] }.forEach { m ->
            f.modseq++
            m.flags = if (on) m.flags or bit else m.flags and bit.inv()
            m.modseq = f.modseq
        }
    }

    @Synchronized
    fun remove(user: String, folder: String, uids: Collection<Long>): List<StoredMessage> {
        val f = folder(user, folder) ?: return emptyList()
        return uids.mapNotNull { uid ->
            f.messages.remove(uid)?.also {
                f.modseq++
                f.vanished[uid] = f.modseq
            }
        }
    }

    @Synchronized
    fun move(user: String, from: String, uids: Collection<Long>, to: String) {
        if (from == to) return
        val target = createFolder(user, to)
        remove(user, from, uids).forEach { m ->
            val uid = target.nextUid++
            target.modseq++
            m.uid = uid
            m.modseq = target.modseq
            target.messages[uid] = m
        }
    }

    @Synchronized
    fun renameFolder(user: String, old: String, new: String): Boolean {
        val box = mailbox(user)
        if (old in SYSTEM_FOLDERS || new in box.folders) return false
        val f = box.folders.remove(old) ?: return false
        f.fullname = new
        box.folders[new] = f
        return true
    }

    @Synchronized
    fun deleteFolder(user: String, fullname: String): Boolean =
        fullname !in SYSTEM_FOLDERS && mailbox(user).folders.remove(fullname) != null

    fun envelope(user: String, folder: String, m: StoredMessage): Map<String, Any?> = mapOf(
        "id" to m.id,
        "msguid" to m.uid,
        "folder" to folder,
        "subject" to m.subject,
        "fromAddress" to m.from.address,
        "flags" to m.flags,
        "internalEmail" to m.from.address.endsWith("@$SERVICE_DOMAIN"),
        "date" to m.date,
        "datetime" to m.date,
        "recievedDateTime" to m.date,
    )

    fun folderJson(f: StoredFolder): Map<String, Any> = mapOf(
        "fullname" to f.fullname,
        "name" to f.fullname.substringAfterLast("/"),
        "recent" to f.recent,
        "unseen" to f.messages.values.count { it.flags and SEEN == 0 },
        "total" to f.messages.size,
    )
}

private val mailStores = WeakHashMap<StubServer, MailboxStore>()

/** The mailbox store of this server (seeded from dataDir/mailbox.json on first use). */
val StubServer.mailStore: MailboxStore
    get() = synchronized(mailStores) {
        mailStores.getOrPut(this) { MailboxStore(users.keys, File(dataDir, "mailbox.json")) }
    }

private val gson = Gson()

/** A folder name in a decoded path: anything up to one of the API's own segments. */
private const val FOLDER = "((?:(?!/(?:messages|msguids|_qsync|_recent|purge)(?:/|$)).)+)"

/** The signed-in user when it owns the path's account, else answered 401/403 and null. */
private fun Call.owner(account: String): String? {
    val user = requireUser() ?: return null
    if (user != account) {
        respond(403, """{"error":"forbidden"}""", "application/json")
        return null
    }
    return user
}

private fun Call.jsonBody(): JsonObject = runCatching { JsonParser.parseString(text).asJsonObject }.getOrDefault(JsonObject())

private fun JsonObject.longs(key: String): List<Long> = getAsJsonArray(key)?.map { it.asLong } ?: emptyList()

fun StubServer.installMail() {
    val store = mailStore

    route("GET", "/mailbox/([^/]+)/folders") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        call.json(gson.toJson(synchronized(store) { store.mailbox(user).folders.values.map { store.folderJson(it) } }))
    }

    route("GET", "/mailbox/([^/]+)/folders/$FOLDER/msguids") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val f = store.folder(user, call.groups[1]) ?: return@route call.respond(404, "no folder")
        call.json(gson.toJson(synchronized(store) {
            mapOf("msguids" to f.messages.keys.toList(), "state" to mapOf("highestmodseq" to f.modseq, "uidvalidity" to f.uidvalidity))
        }))
    }

    route("POST", "/mailbox/([^/]+)/folders/$FOLDER/msguids") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val folder = call.groups[1]
        val f = store.folder(user, folder) ?: return@route call.respond(404, "no folder")
        val uids = call.jsonBody().longs("msguids")
        call.json(gson.toJson(synchronized(store) {
            mapOf("messages" to uids.mapNotNull { f.messages[it] }.map { store.envelope(user, folder, it) })
        }))
    }

    route("GET", "/mailbox/([^/]+)/folders/$FOLDER/_qsync") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val f = store.folder(user, call.groups[1]) ?: return@route call.respond(404, "no folder")
        val since = call.query["highestmodseq"]?.toLongOrNull() ?: 0L
        val uidvalidity = call.query["uidvalidity"]?.toLongOrNull()
        val answer = synchronized(store) {
            val state = mapOf("highestmodseq" to f.modseq, "uidvalidity" to f.uidvalidity)
            if (uidvalidity != null && uidvalidity != f.uidvalidity) {
                mapOf("state" to state, "delta" to mapOf("flagChanges" to emptyList<Any>()))
            } else {
                val changed = f.messages.values.filter { it.modseq > since }.map { mapOf("msguid" to it.uid, "flags" to it.flags) }
                val gone = if (since > 0) f.vanished.filter { it.value > since }.keys.toList() else emptyList()
                mapOf("state" to state, "delta" to mapOf("vanished" to mapOf("msguids" to gone), "flagChanges" to changed))
            }
        }
        call.json(gson.toJson(answer))
    }

    route("POST", "/v2/mailbox/([^/]+)/folders/$FOLDER/messages") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val folder = call.groups[1]
        val text = call.jsonBody().getAsJsonObject("query")?.getAsJsonObject("text")?.get("value")?.asString.orEmpty()
            .trim().trimEnd('*').lowercase()
        val found = synchronized(store) {
            val box = store.mailbox(user)
            val folders = if (folder == "ALL") box.folders.values.toList() else listOfNotNull(box.folders[folder])
            folders.flatMap { f ->
                f.messages.values.filter { m ->
                    text.isEmpty() || listOf(m.subject, m.from.address, m.from.personal, m.body).any { it.lowercase().contains(text) }
                }.map { store.envelope(user, f.fullname, it) }
            }
        }
        call.json(gson.toJson(found))
    }

    route("PATCH", "/mailbox/([^/]+)/folders/$FOLDER/messages") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val body = call.jsonBody()
        store.setFlag(user, call.groups[1], body.longs("msguids"), body.get("flag").asInt, body.get("value").asBoolean)
        call.json("{}")
    }

    route("POST", "/mailbox/([^/]+)/folders/$FOLDER/messages/_move") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val body = call.jsonBody()
        val target = body.get("target")?.asString ?: return@route call.respond(400, "no target")
        store.move(user, call.groups[1], body.longs("msguids"), target)
        call.json("{}")
    }

    route("PUT", "/mailbox/([^/]+)/folders/$FOLDER") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        if (store.folder(user, call.groups[1]) != null) return@route call.respond(409, "folder exists")
        store.createFolder(user, call.groups[1])
        call.json(gson.toJson(synchronized(store) { store.mailbox(user).folders.values.map { store.folderJson(it) } }), 201)
    }

    route("PATCH", "/mailbox/([^/]+)/folders/$FOLDER") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val old = call.groups[1]
        val name = call.jsonBody().get("name")?.asString ?: return@route call.respond(400, "no name")
        val new = if ("/" in name) name else old.substringBeforeLast("/", "INBOX") + "/" + name
        if (store.renameFolder(user, old, new)) call.json("{}") else call.respond(409, "cannot rename $old")
    }

    route("DELETE", "/mailbox/([^/]+)/folders/$FOLDER") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        if (store.deleteFolder(user, call.groups[1])) call.json("{}") else call.respond(403, "cannot delete ${call.groups[1]}")
    }

    route("POST", "/v2/mailbox/([^/]+)/folders/$FOLDER/purge") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val f = store.folder(user, call.groups[1]) ?: return@route call.respond(404, "no folder")
        store.remove(user, f.fullname, synchronized(store) { f.messages.keys.toList() })
        synchronized(store) { f.recent = 0 }
        call.json("{}")
    }

    route("DELETE", "/mailbox/([^/]+)/folders/$FOLDER/_recent") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        val f = store.folder(user, call.groups[1]) ?: return@route call.respond(404, "no folder")
        synchronized(store) { f.recent = 0 }
        call.json("{}")
    }

    route("GET", "/tokens/blacklist/devices/([^/]+)") { call ->
        val user = call.requireUser() ?: return@route
        call.json(gson.toJson(mapOf("folders" to synchronized(store) { store.mailbox(user).pushBlacklist[call.groups[0]]?.toList() ?: emptyList() })))
    }

    route("POST", "/tokens/blacklist/devices/([^/]+)") { call ->
        val user = call.requireUser() ?: return@route
        val folder = call.jsonBody().get("folder")?.asString ?: return@route call.respond(400, "no folder")
        synchronized(store) { store.mailbox(user).pushBlacklist.getOrPut(call.groups[0]) { mutableSetOf() } += folder }
        call.json("{}")
    }

    route("DELETE", "/tokens/blacklist/devices/([^/]+)/(.+)") { call ->
        val user = call.requireUser() ?: return@route
        synchronized(store) { store.mailbox(user).pushBlacklist[call.groups[0]]?.remove(call.groups[1]) }
        call.json("{}")
    }

    route("GET", "/mailbox/([^/]+)/labels") { call ->
        val user = call.owner(call.groups[0]) ?: return@route
        call.json(gson.toJson(synchronized(store) { store.mailbox(user).labels.map { mapOf("id" to it.id, "name" to it.name, "color" to it.color) } }))
    }
}
