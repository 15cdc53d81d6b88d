/*
 * Helpers shared by the mail API calls: the JSON settings, escaping of folder names into URL
 * paths, bearer signing, and turning failed statuses into exceptions.
 */
package lv.inbox.v2.messagelist.datasource.server

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.json.Json
import lv.inbox.v2.login.AccountManagerSingleton

/** JSON of the mail API: unknown fields are skipped, defaults are sent. */
val mailJson = Json {
    // Lets the server add fields without breaking decoding.
    ignoreUnknownKeys = true
    encodeDefaults = true
    // Null properties are omitted from encoded requests rather than sent as null.
    explicitNulls = false
}

/** Folder names go into one path segment, so "INBOX/spam" travels as "INBOX%2Fspam". */
fun pathSegment(name: String): String = name.replace("%", "%25").replace("/", "%2F")

/** Signs the request with the named account's token. */
suspend fun HttpRequestBuilder.bearerFor(accountManagerSingleton: AccountManagerSingleton, accountName: String) {
    // When no account has this name, the request goes out unsigned.
    val account = accountManagerSingleton.getAccounts().firstOrNull { it.name == accountName } ?: return
    val token = accountManagerSingleton.getAuthTokenForAccount(account)
    // A null or empty token also leaves the request without an Authorization header.
    if (!token.isNullOrEmpty()) header(HttpHeaders.Authorization, "Bearer $token")
}

/** The body of a successful answer; other statuses throw. */
suspend fun HttpResponse.successText(): String {
    // The body is read before the status check so the error message can carry it.
    val text = bodyAsText()
    if (!status.isSuccess()) throw IOException("HTTP ${status.value}: $text")
    return text
}
