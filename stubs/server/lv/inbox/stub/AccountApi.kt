// Stand-in for the provider's user API (user data, avatar, contact import) and the mailbox quota.
// Names come from users.txt; a user's Mail Plus transaction, avatar and imported contacts are kept in
// memory; the quota's use is the real size of the user's mailbox in the mail store. No user has a
// Mail Plus transaction unless a test's own call sets one (AccountState.transactions).
package lv.inbox.stub

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.put

class AccountState {
    /** user -> {"product","status","validUntil"} as the user API answers it. */
    val transactions = ConcurrentHashMap<String, JsonObject>()
    val avatars = ConcurrentHashMap<String, ByteArray>()
    private val avatarVersions = ConcurrentHashMap<String, Int>()
    /** Mailbox size limit per user in bytes; DEFAULT_QUOTA when not set. */
    val quotaLimits = ConcurrentHashMap<String, Long>()
    /** user -> imported (name, email) pairs. */
    val contacts = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()

    fun nextAvatarVersion(user: String): Int = avatarVersions.merge(user, 1, Int::plus)!!
    fun avatarVersion(user: String): Int = avatarVersions[user] ?: 0

    companion object {
        const val DEFAULT_QUOTA = 1L shl 30
    }
}

private val accountStates = WeakHashMap<StubServer, AccountState>()

val StubServer.accountState: AccountState
    get() = synchronized(accountStates) { accountStates.getOrPut(this) { AccountState() } }

fun StubServer.installAccount() {
    route("GET", "/api/pub/user") { call ->
        val user = call.requireUser() ?: return@route
        val u = users.getValue(user)
        call.json(buildJsonObject {
            put("forename", u.forename)
            put("surname", u.surname)
            accountState.transactions[user]?.let { put("activeTransaction", it) }
        }.toString())
    }
    route("GET", "/api/pub/user/avatar") { call ->
        val user = call.requireUser() ?: return@route
        call.json(avatarJson(user))
    }
    route("POST", "/api/pub/user/avatar") { call ->
        val user = call.requireUser() ?: return@route
        if (call.body.isEmpty()) return@route call.respond(400, "empty image")
        accountState.avatars[user] = call.body
        accountState.nextAvatarVersion(user)
        call.json(avatarJson(user))
    }
    route("GET", "/avatars/([^/]+)") { call ->
        val bytes = accountState.avatars[call.groups[0]] ?: return@route call.respond(404, "no avatar")
        call.respond(200, bytes, "image/jpeg")
    }
    route("GET", "/mailbox/([^/]+)/quota") { call ->
        val user = call.requireUser() ?: return@route
        if (call.groups[0] != user) return@route call.respond(403, "not your mailbox")
        val limit = accountState.quotaLimits[user] ?: AccountState.DEFAULT_QUOTA
        val used = mailboxSize(user)
        call.json(buildJsonObject {
            put("result", buildJsonObject {
                put("percentUsed", (used * 100 / limit).toInt())
                put("quota", limit)
                put("used", used)
            })
        }.toString())
    }
    route("POST", "/api/pub/user/contacts/import") { call ->
        val user = call.requireUser() ?: return@route
        val list = Json.parseToJsonElement(call.text) as JsonArray
        val added = list.map { it.jsonObject }.map {
            (it["name"]?.jsonPrimitive?.content ?: "") to it.getValue("email").jsonPrimitive.content
        }
        accountState.contacts.getOrPut(user) { java.util.Collections.synchronizedList(mutableListOf()) }.addAll(added)
        call.json(buildJsonObject { put("imported", added.size) }.toString())
    }
}

private fun StubServer.avatarJson(user: String): String = buildJsonObject {
    if (accountState.avatars.containsKey(user)) {
        put("url", JsonPrimitive("$url/avatars/$user?v=${accountState.avatarVersion(user)}"))
    }
}.toString()

/** Bytes the user's messages take in the mail store: subject, body and attachments of each. */
private fun StubServer.mailboxSize(user: String): Long {
    val store = mailStore
    return synchronized(store) {
        store.mailbox(user).folders.values.sumOf { folder ->
            folder.messages.values.sumOf { m ->
                m.subject.toByteArray().size.toLong() + m.body.toByteArray().size + m.attachments.sumOf { it.bytes.size.toLong() }
            }
        }
    }
}
