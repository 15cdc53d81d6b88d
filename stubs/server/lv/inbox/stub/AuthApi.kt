// Stand-in for the provider's sign-in service: checks user name and password against
// stubs/data/users.txt and issues access and refresh tokens that the other endpoints accept.
package lv.inbox.stub

import java.net.URLDecoder

/** The fields of an application/x-www-form-urlencoded body. */
internal fun Call.form(): Map<String, String> =
    text.split("&").filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split("=", limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

private fun jsonString(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

fun StubServer.installAuth() {
    // Sign in: username + password -> tokens.
    route("POST", "/auth/login") { call ->
        val form = call.form()
        val name = form["username"].orEmpty().trim()
        val password = form["password"].orEmpty()
        if (name.isEmpty() || password.isEmpty()) {
            call.json("""{"error":"Missing user name or password"}""", 400)
            return@route
        }
        val user = users[name]
        if (user == null || user.password != password) {
            call.json("""{"error":"Wrong user name or password"}""", 401)
            return@route
        }
        call.json(
            """{"access_token":${jsonString(issueToken(name))},"refresh_token":${jsonString(issueRefreshToken(name))},""" +
                """"token_type":"Bearer","language":${jsonString(user.language)}}"""
        )
    }
    // New tokens for a refresh token; each refresh token serves once.
    route("POST", "/auth/refresh") { call ->
        val name = call.form()["refresh_token"]?.let { refreshTokens.remove(it) }
        if (name == null) {
            call.json("""{"error":"invalid_grant"}""", 401)
            return@route
        }
        call.json(
            """{"access_token":${jsonString(issueToken(name))},"refresh_token":${jsonString(issueRefreshToken(name))},"token_type":"Bearer"}"""
        )
    }
}
