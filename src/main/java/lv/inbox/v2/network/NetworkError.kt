package lv.inbox.v2.network

import java.io.IOException

/** Failures of the transport itself, before any answer from the server. */
sealed class NetworkError(message: String) : IOException(message) {
    /** No connection, or the host name could not be resolved. */
    object NoInternetOrDns : NetworkError("No internet connection")
}
