package lv.inbox.mailapp.sync.contacts

class LocalStorageException(message: String, cause: Throwable? = null) : Exception(message, cause)
