package lv.inbox.mailapp.sync.contacts.entity

class Email {
    var address: String = ""
        private set
    var primary: Boolean = false
        private set
    var typeCode: Int = 0
        private set

    fun setAddress(address: String) { this.address = address }
    fun setPrimary(primary: Boolean) { this.primary = primary }
    fun setTypeCode(typeCode: Int) { this.typeCode = typeCode }
}
