/*
 * Gives an account's REST service classes one object to make token-carrying GET calls through. The
 * Factory shares its injected HttpClient with every builder it creates.
 */
package lv.inbox.v2.rest

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.IOException
import javax.inject.Inject
import lv.inbox.v2.compat.UserAuthentication

/**
 * Builds the REST services of one account: a service class takes its ServiceBuilder in its
 * constructor and makes its calls through [get], which carries the account's token.
 */
class ServiceBuilder(val client: HttpClient, val baseUrl: String, val auth: UserAuthentication?) {

    /**
     * Uses reflection: the service class needs a public constructor taking exactly a
     * ServiceBuilder, or getConstructor throws NoSuchMethodException.
     */
    fun <T> build(service: Class<T>): T = service.getConstructor(ServiceBuilder::class.java).newInstance(this)

    suspend fun <T> get(url: String, type: Class<T>): T {
        val response = client.get(url) { auth?.let { header(HttpHeaders.Authorization, "Bearer ${it.token}") } }
        // Any non-2xx status becomes an IOException naming the url and status. Only a success body
        // is parsed with Gson into type.
        if (!response.status.isSuccess()) throw IOException("$url: ${response.status}")
        return Gson().fromJson(response.bodyAsText(), type)
    }

    class Factory @Inject constructor(private val client: HttpClient) {
        fun create(baseUrl: String, auth: UserAuthentication?) = ServiceBuilder(client, baseUrl, auth)
    }
}
