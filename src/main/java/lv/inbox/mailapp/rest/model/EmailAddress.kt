package lv.inbox.mailapp.rest.model

data class EmailAddress(val name: String, val address: String) {
    val personal: String get() = name
}
