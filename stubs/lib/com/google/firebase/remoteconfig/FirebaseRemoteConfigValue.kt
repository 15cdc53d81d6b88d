// Stand-in for Firebase Remote Config (not served): one value as a string, read in the asked type.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val raw: String?) {
    fun asString(): String = raw.orEmpty()

    /**
     * Text that is not a recognised true value reads false here, whereas Firebase throws
     * IllegalArgumentException.
     */
    fun asBoolean(): Boolean = when (raw?.trim()?.lowercase()) {
        "1", "true", "t", "yes", "y", "on" -> true
        else -> false
    }

    fun asLong(): Long = raw?.trim()?.toLongOrNull() ?: 0L
}
