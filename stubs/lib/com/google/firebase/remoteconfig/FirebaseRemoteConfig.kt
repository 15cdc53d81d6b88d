// Stand-in for Firebase Remote Config (not served): no fetch happens, so every key reads its
// in-app default (setDefaultsAsync), else the static default (false, 0, "").
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()

    fun setDefaultsAsync(values: Map<String, Any>) {
        synchronized(defaults) {
            defaults.clear()
            defaults.putAll(values)
        }
    }

    fun getValue(key: String): FirebaseRemoteConfigValue =
        FirebaseRemoteConfigValue(synchronized(defaults) { defaults[key] }?.toString())

    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
