package lv.inbox.v2.login

/** What the login screen and the account sheet ask of [AuthenticationViewModel]. */
sealed class AuthenticationEvents {
    /** Sign in as [userName]; the password travels beside the event. */
    data class OnLogIn(val userName: String) : AuthenticationEvents()

    /** Sign the active account out: remove it from the device. */
    object OnLogOut : AuthenticationEvents()
}
