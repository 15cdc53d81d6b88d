/*
 * An OkHttp interceptor that only observes calls: it posts events and leaves requests and
 * responses unchanged.
 */
package lv.inbox.v2.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/** Reports to the [AuthBus] the calls that could not reach the server and those it forbade (403). */
class AuthEventInterceptor(private val authBus: AuthBus) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            authBus.post(AuthEvent.NetworkError)
            // Rethrown so the caller's call still fails exactly as before.
            throw e
        }
        // The 403 response itself still goes back to the caller.
        if (response.code == 403) authBus.post(AuthEvent.PermissionDenied)
        return response
    }
}
