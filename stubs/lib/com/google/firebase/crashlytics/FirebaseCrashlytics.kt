// Stand-in for Firebase Crashlytics (the served one needs an initialised FirebaseApp): keys, log
// lines and recorded exceptions are kept in memory and reported nowhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys: MutableMap<String, Any> = LinkedHashMap()
    val logs: MutableList<String> = ArrayList()
    val recordedExceptions: MutableList<Throwable> = ArrayList()

    fun setCustomKey(key: String, value: String) = put(key, value)
    fun setCustomKey(key: String, value: Boolean) = put(key, value)
    fun setCustomKey(key: String, value: Int) = put(key, value)
    fun setCustomKey(key: String, value: Long) = put(key, value)

    private fun put(key: String, value: Any) {
        synchronized(this) { customKeys[key] = value }
    }

    fun log(message: String) {
        synchronized(this) { logs.add(message) }
    }

    fun recordException(throwable: Throwable) {
        synchronized(this) { recordedExceptions.add(throwable) }
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
