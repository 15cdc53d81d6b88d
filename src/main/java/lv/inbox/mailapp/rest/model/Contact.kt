package lv.inbox.mailapp.rest.model

/** A recipient suggestion: device contact or a locally saved sent-to address. */
data class Contact(
    val id: String?,
    val name: String?,
    val email: String,
    val emailLabel: String?,
)
