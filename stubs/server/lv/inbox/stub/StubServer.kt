// Stand-in for the provider's servers (sign-in, the mail REST API, identities, WebDAV), which can't be had here.
// One in-process HTTP server on 127.0.0.1: tests and the start command start it and set the system property
// "mailapp.server" to its url; the app's HttpClient then sends every request for the code's hosts here, with the
// host it was meant for in the X-Forwarded-Host header. Users and passwords come from stubs/data/users.txt;
// each area of the API is installed by an extension function of its own (installAll lists them).
package lv.inbox.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class StubServer(val dataDir: File = File("stubs/data")) {
    class User(val name: String, val password: String, val forename: String, val surname: String, val language: String)

    class Route(val method: String, val pattern: Regex, val handler: (Call) -> Unit)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableListOf<Route>()

    /** users.txt: one user a line, "address password forename surname language". */
    val users: Map<String, User> = File(dataDir, "users.txt").readLines()
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { it.split(Regex("\\s+")) }
        .associate { it[0] to User(it[0], it[1], it.getOrElse(2) { "" }, it.getOrElse(3) { "" }, it.getOrElse(4) { "en" }) }

    /** access token -> user address; refresh tokens likewise. */
    val tokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun issueToken(user: String): String = UUID.randomUUID().toString().also { tokens[it] = user }

    fun issueRefreshToken(user: String): String = UUID.randomUUID().toString().also { refreshTokens[it] = user }

    /** pattern: a regex over the path (without query), whole match; its groups are handed on to the handler. */
    fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, Regex(pattern), handler)
    }

    fun installAll(): StubServer {
        installAuth()
        installAccount()
        installWebDav()
        installCompose()
        installMail()
        installMessage()
        return this
    }

    fun start(): StubServer {
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { exchange -> dispatch(exchange) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun dispatch(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.rawPath
            val decoded = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8")
            val method = exchange.requestMethod.uppercase()
            val route = routes.firstOrNull { it.method == method && it.pattern.matches(decoded) }
            if (route == null) {
                Call(this, exchange, emptyList()).respond(404, "no route for $method $decoded")
                return
            }
            val groups = route.pattern.matchEntire(decoded)!!.groupValues.drop(1)
            route.handler(Call(this, exchange, groups))
        } catch (e: Throwable) {
            e.printStackTrace()
            runCatching { Call(this, exchange, emptyList()).respond(500, e.toString()) }
        } finally {
            exchange.close()
        }
    }
}

class Call(val server: StubServer, val exchange: HttpExchange, val groups: List<String>) {
    val method: String get() = exchange.requestMethod.uppercase()
    val path: String get() = exchange.requestURI.rawPath
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val text: String get() = String(body, Charsets.UTF_8)

    val query: Map<String, String> by lazy {
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The signed-in user of this call: a token from "Authorization: Bearer ..." or the cookie "at". */
    val user: String? by lazy {
        val bearer = header("Authorization")?.removePrefix("Bearer ")?.trim()
        val cookie = header("Cookie")?.split(";")?.map { it.trim() }?.firstOrNull { it.startsWith("at=") }?.removePrefix("at=")
        listOfNotNull(bearer, cookie).firstNotNullOfOrNull { server.tokens[it] }
    }

    /** Answers 401 and returns null when the call carries no valid token. */
    fun requireUser(): String? = user ?: run { respond(401, """{"error":"unauthorized"}""", "application/json"); null }

    fun respond(status: Int, body: String = "", contentType: String = "text/plain; charset=utf-8") =
        respond(status, body.toByteArray(Charsets.UTF_8), contentType)

    fun respond(status: Int, body: ByteArray, contentType: String) {
        exchange.responseHeaders.set("Content-Type", contentType)
        if (method == "HEAD" || body.isEmpty()) {
            exchange.sendResponseHeaders(status, -1)
        } else {
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun json(body: String, status: Int = 200) = respond(status, body, "application/json; charset=utf-8")
}
