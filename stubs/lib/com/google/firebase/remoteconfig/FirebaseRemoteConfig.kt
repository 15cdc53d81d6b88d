// Stand-in for Firebase Remote Config (not served), with its config server: the server's values are
// read from the properties file that the system property "mailapp.remoteconfig" names (the tests and
// the start command point it at stubs/data/remote-config.properties). A key the server does not give
// reads its in-app default (setDefaultsAsync), else the static default (false, 0, "").
package com.google.firebase.remoteconfig

import java.io.File
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()

    fun setDefaultsAsync(values: Map<String, Any>) {
        synchronized(defaults) {
            defaults.clear()
            defaults.putAll(values)
        }
    }

    private fun serverValue(key: String): String? {
        val file = System.getProperty(SERVER_VALUES_PROPERTY)?.let(::File)?.takeIf { it.isFile } ?: return null
        return Properties().apply { file.reader().use(::load) }.getProperty(key)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue =
        FirebaseRemoteConfigValue(serverValue(key) ?: synchronized(defaults) { defaults[key] }?.toString())

    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    companion object {
        const val SERVER_VALUES_PROPERTY = "mailapp.remoteconfig"

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
