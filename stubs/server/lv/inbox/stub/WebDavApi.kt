// Stand-in for the provider's WebDAV server (the Files tab): a WebDAV server over a real directory, one home
// folder a user ("/<address>/"), seeded from stubs/data/webdav/<address>/ the first time the user is seen.
// It answers what the app's WebDavClient sends: PROPFIND (Depth 0/1), SEARCH (DASL basicsearch, displayname
// like "%text%", depth infinity), HEAD, GET, PUT, DELETE, MKCOL, MOVE (Destination, Overwrite T/F) and the
// provider's SHARE (<action>enable|disable</action>, answering <share-url>); shared paths report <i:isshared>.
// Every call needs the signed-in user's token, and a user reaches only his own home folder.
package lv.inbox.stub

import java.io.File
import java.net.URI
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class WebDavStore(private val seedDir: File) {
    val root: File = Files.createTempDirectory("webdav-stub").toFile().apply { deleteOnExit() }

    /** "/<user>/<path>" -> share id. */
    val shares = ConcurrentHashMap<String, String>()

    fun home(user: String): File = File(root, user).also { home ->
        synchronized(this) {
            if (!home.exists()) {
                val seed = File(seedDir, user)
                if (seed.isDirectory) seed.copyRecursively(home) else home.mkdirs()
            }
        }
    }

    /** The file of a decoded DAV path, or null when it leaves the store. */
    fun file(path: String): File? {
        val f = File(root, path.trim('/')).canonicalFile
        return f.takeIf { it.path.startsWith(root.canonicalPath) }
    }

    fun davPath(f: File): String {
        val rel = f.canonicalFile.relativeTo(root.canonicalFile).invariantSeparatorsPath
        return "/" + rel + if (f.isDirectory && rel.isNotEmpty()) "/" else ""
    }

    fun isShared(f: File): Boolean = shares.containsKey(davPath(f).trimEnd('/'))
}

fun StubServer.installWebDav() {
    val store = WebDavStore(File(dataDir, "webdav"))
    val home = "/([^/]+@[^/]+)(/.*)?"
    val methods = listOf("PROPFIND", "SEARCH", "HEAD", "GET", "PUT", "DELETE", "MKCOL", "MOVE", "SHARE")
    route("PROPFIND", "/") { call ->
        val user = call.requireUser() ?: return@route
        val own = store.home(user)
        call.multistatus(store, listOf(store.root, own), selfRoot = true)
    }
    for (method in methods) {
        route(method, home) { call ->
            val user = call.requireUser() ?: return@route
            if (call.groups[0] != user) return@route call.respond(403, "not your folder")
            store.home(user)
            val path = "/" + user + call.groups[1]
            val file = store.file(path) ?: return@route call.respond(403, "outside the store")
            call.webdav(store, method, path, file)
        }
    }
}

private val rfc1123 = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

private fun encodePath(path: String): String =
    path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

private fun xmlEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun entry(store: WebDavStore, f: File, name: String = f.name): String {
    val props = StringBuilder()
    props.append("<d:displayname>").append(xmlEscape(name)).append("</d:displayname>")
    props.append("<d:getlastmodified>").append(synchronized(rfc1123) { rfc1123.format(Date(f.lastModified())) }).append("</d:getlastmodified>")
    props.append("<d:creationdate>").append(Instant.ofEpochMilli(f.lastModified())).append("</d:creationdate>")
    if (f.isDirectory) {
        props.append("<d:resourcetype><d:collection/></d:resourcetype>")
        props.append("<d:quota-used-bytes>").append(f.walk().filter { it.isFile }.sumOf { it.length() }).append("</d:quota-used-bytes>")
    } else {
        props.append("<d:resourcetype/>")
        props.append("<d:getcontentlength>").append(f.length()).append("</d:getcontentlength>")
        props.append("<d:getcontenttype>").append(URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream").append("</d:getcontenttype>")
    }
    props.append("<i:isshared>").append(store.isShared(f)).append("</i:isshared>")
    return "<d:response><d:href>${encodePath(store.davPath(f))}</d:href><d:propstat><d:prop>$props</d:prop>" +
        "<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"
}

private fun Call.multistatus(store: WebDavStore, files: List<File>, selfRoot: Boolean = false) {
    val body = files.mapIndexed { i, f -> entry(store, f, if (selfRoot && i == 0) "" else f.name) }.joinToString("")
    respond(
        207,
        """<?xml version="1.0" encoding="utf-8"?><d:multistatus xmlns:d="DAV:" xmlns:i="urn:inbox:props">$body</d:multistatus>""",
        "application/xml; charset=utf-8",
    )
}

private fun xmlText(xml: String, tag: String): String? =
    Regex("<(?:[\\w-]+:)?$tag(?:\\s[^>]*)?>([^<]*)</(?:[\\w-]+:)?$tag>").find(xml)?.groupValues?.get(1)?.trim()
        ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&amp;", "&")

private fun Call.webdav(store: WebDavStore, method: String, path: String, file: File) {
    when (method) {
        "PROPFIND" -> {
            if (!file.exists()) return respond(404, "not found")
            // A missing Depth header is read as 1 here, whereas RFC 4918 has a server treat it as
            // infinity; any value other than "0", "infinity" included, returns only the resource
            // and its direct children, sorted by name.
            val depth = header("Depth") ?: "1"
            val children = if (file.isDirectory && depth != "0") file.listFiles().orEmpty().sortedBy { it.name } else emptyList()
            multistatus(store, listOf(file) + children)
        }
        "SEARCH" -> {
            val scope = xmlText(text, "href") ?: path
            val literal = xmlText(text, "literal") ?: return respond(400, "no literal")
            // Only the first href and the first literal in the request body are used. The outer %
            // signs are trimmed and the rest is matched as a case-insensitive substring of each
            // name below the scope, so a % or _ inside the literal is taken as plain text rather
            // than as a DASL like wildcard, and any other where conditions or depth in the query
            // are ignored.
            val needle = literal.trim('%').lowercase()
            val base = store.file(scope)?.takeIf { it.isDirectory && store.davPath(it).startsWith("/" + path.split('/')[1] + "/") }
                ?: return respond(404, "no scope")
            val hits = base.walk().drop(1).filter { it.name.lowercase().contains(needle) }.sortedBy { it.path }.toList()
            multistatus(store, hits)
        }
        "HEAD" -> respond(if (file.exists()) 200 else 404)
        "GET" -> when {
            file.isFile -> respond(200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
            file.isDirectory -> respond(405, "a collection")
            else -> respond(404, "not found")
        }
        "PUT" -> {
            if (file.isDirectory) return respond(405, "a collection")
            if (file.parentFile?.isDirectory != true) return respond(409, "no parent")
            val existed = file.exists()
            file.writeBytes(body)
            respond(if (existed) 204 else 201)
        }
        "DELETE" -> {
            if (!file.exists()) return respond(404, "not found")
            val key = store.davPath(file).trimEnd('/')
            file.deleteRecursively()
            store.shares.keys.removeIf { it == key || it.startsWith("$key/") }
            respond(204)
        }
        "MKCOL" -> when {
            file.exists() -> respond(405, "exists")
            file.parentFile?.isDirectory != true -> respond(409, "no parent")
            else -> { file.mkdir(); respond(201) }
        }
        "MOVE" -> {
            if (!file.exists()) return respond(404, "not found")
            val destination = header("Destination") ?: return respond(400, "no Destination")
            val destPath = URLDecoder.decode(URI(destination).rawPath.replace("+", "%2B"), "UTF-8")
            val home = path.split('/')[1]
            if (!destPath.startsWith("/$home/")) return respond(403, "not your folder")
            val target = store.file(destPath) ?: return respond(403, "outside the store")
            if (target.parentFile?.isDirectory != true) return respond(409, "no parent")
            if (target.canonicalPath.startsWith(file.canonicalPath + File.separator)) return respond(403, "into itself")
            val existed = target.exists()
            if (existed && header("Overwrite") == "F") return respond(412, "exists")
            val fromKey = store.davPath(file).trimEnd('/')
            if (existed) target.deleteRecursively()
            if (!file.renameTo(target)) return respond(500, "cannot move")
            val toKey = store.davPath(target).trimEnd('/')
            store.shares.keys.filter { it == fromKey || it.startsWith("$fromKey/") }.forEach { key ->
                store.shares.remove(key)?.let { store.shares[toKey + key.removePrefix(fromKey)] = it }
            }
            respond(if (existed) 204 else 201)
        }
        "SHARE" -> {
            if (!file.exists()) return respond(404, "not found")
            val key = store.davPath(file).trimEnd('/')
            when (xmlText(text, "action")) {
                "enable" -> {
                    val id = store.shares.getOrPut(key) { UUID.randomUUID().toString().replace("-", "").take(12) }
                    respond(
                        200,
                        """<?xml version="1.0" encoding="utf-8"?><d:share xmlns:d="DAV:"><d:share-url>https://share.provider.example/s/$id</d:share-url></d:share>""",
                        "application/xml; charset=utf-8",
                    )
                }
                "disable" -> { store.shares.remove(key); respond(200) }
                else -> respond(400, "unknown action")
            }
        }
    }
}
