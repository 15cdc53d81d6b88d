package lv.inbox.v2.network

/** What the network layer reports to the UI (NavigationMain shows each as a toast). */
sealed class AuthEvent {
    /** The server refused the token and no new one could be had with the refresh token. */
    data class TokenRefreshFailed(val accountName: String?) : AuthEvent()

    /** The request did not reach the server. */
    object NetworkError : AuthEvent()

    /** The server answered 403. */
    object PermissionDenied : AuthEvent()
}
