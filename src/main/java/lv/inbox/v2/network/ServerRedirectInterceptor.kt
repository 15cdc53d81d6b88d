/*
 * An OkHttp interceptor that retargets requests from a system property, which it reads again on
 * every request.
 */
package lv.inbox.v2.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * When the system property "mailapp.server" holds a url (tests and the start command set it to the
 * stand-in server), sends every request there: scheme, host and port are replaced, path and query
 * kept, and the host the request was meant for goes in the X-Forwarded-Host header. Unset, requests
 * go where the code sends them.
 */
class ServerRedirectInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A blank or unparsable value, or one whose scheme is not http or https, leaves the
        // request untouched; a url without a port gets its scheme's default port.
        val server = System.getProperty(PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }?.toHttpUrlOrNull()
            ?: return chain.proceed(request)
        val url = request.url
        // Requests already aimed at the server pass unchanged, so they never get an
        // X-Forwarded-Host header.
        if (url.host == server.host && url.port == server.port) return chain.proceed(request)
        // Example: a property with scheme http, host h and port 8080 turns an https request for
        // host a with path /p?q=1 into http on h:8080 with /p?q=1.
        val redirected = url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
        return chain.proceed(
            request.newBuilder().url(redirected).header("X-Forwarded-Host", url.host).build()
        )
    }

    companion object {
        const val PROPERTY = "mailapp.server"
    }
}
